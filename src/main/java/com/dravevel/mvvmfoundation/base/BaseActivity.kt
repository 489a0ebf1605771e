/*
 * Gives each screen a bound layout and a view model, wired in a fixed order in onCreate. The
 * layout is inflated and bound, the view model is created and set as the binding variable, and
 * then the view, data and observer hooks run in that order.
 */
package com.dravevel.mvvmfoundation.base

import android.app.ProgressDialog
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModel

abstract class BaseActivity<VM : ViewModel, V : ViewDataBinding> : ComponentActivity() {
    lateinit var binding: V
    lateinit var viewModel: VM
    /**
     * Built lazily on the first show or dismiss call and reused after that.
     */
    private val loadingDialog by lazy { ProgressDialog(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must exist before setVariable, and the init hooks may use binding and
        // viewModel only after both assignments.
        binding = DataBindingUtil.setContentView(this, initContentView(savedInstanceState))
        viewModel = initViewModel()
        binding.setVariable(initVariableId(), viewModel)
        initView()
        initData()
        initViewObservable()
    }

    abstract fun initContentView(savedInstanceState: Bundle?): Int
    abstract fun initVariableId(): Int
    abstract fun initViewModel(): VM
    open fun initView() {}
    open fun initData() {}
    open fun initViewObservable() {}
    fun showLoadingDialog() = loadingDialog.show()
    fun dismissLoadingDialog() = loadingDialog.dismiss()
}
