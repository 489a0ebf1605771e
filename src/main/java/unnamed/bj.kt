/*
 * Binds activity_webview_common by looking up the back icon, back container, title and web view
 * once. A missing id throws at construction. setVariable accepts only id hi.b and stores nothing,
 * and there are no expression bindings to execute.
 */
package unnamed

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import com.dravevel.module_mine.R

class bj(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 0) {
    val e: View = root.findViewById(R.id.iv_back)
    val f: View = root.findViewById(R.id.ll_back)
    val g: TextView = root.findViewById(R.id.tv_title)
    val h: WebView = root.findViewById(R.id.web_view)

    override fun setVariable(variableId: Int, value: Any?) = variableId == hi.b

    override fun executeBindings() {}

    override fun invalidateAll() {}

    override fun hasPendingBindings() = false

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = false
}
