/*
 * Supplies data binding's layout-to-binding mapping. Only activity_webview_common gets a binding:
 * a bj wrapping the single root view. Every other layout, view array, tag or BR id yields null or
 * 0.
 */
package androidx.databinding

import android.view.View
import com.dravevel.module_mine.R
import unnamed.bj

class DataBinderMapperImpl : DataBinderMapper() {
    override fun getDataBinder(component: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? =
        if (layoutId == R.layout.activity_webview_common) bj(component, view) else null

    override fun getDataBinder(component: DataBindingComponent?, views: Array<View>, layoutId: Int): ViewDataBinding? = null

    override fun getLayoutId(tag: String?) = 0

    override fun convertBrIdToString(id: Int): String? = null
}
