package com.dravevel.module_mine.activity

import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModel
import com.dravevel.mvvmfoundation.base.BaseActivity

/** The screen's base; nothing is injected into the screen. */
abstract class Hilt_WebCommonActivityBzs<VM : ViewModel, V : ViewDataBinding> : BaseActivity<VM, V>()
