/*
 * Base fragment that inflates its layout, then calls initView and initData once the view exists.
 * It casts its host to the activity type A and serves as click listener for views passed to
 * setOnClickListener. It also holds a main-thread Handler whose pending runnables are cleared when
 * the fragment is destroyed.
 */
package com.eltaza.crowdsourcing.app

import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.eltaza.crowdsourcing.action.ToastAction

/**
 * Fragment 基类：onCreateView 加载 getLayoutId()，onViewCreated 调 initView()、initData()
 */
abstract class AppFragment<A : AppActivity> : Fragment(), ToastAction, View.OnClickListener {

    private val handler = Handler(Looper.getMainLooper())

    val application: Application?
        get() = activity?.application

    protected abstract fun getLayoutId(): Int

    protected abstract fun initView()

    protected open fun initData() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initData()
    }

    /**
     * The cast to A is unchecked, so a host of another type fails only where the result is used.
     * Returns null while the fragment is detached.
     */
    @Suppress("UNCHECKED_CAST")
    fun getAttachActivity(): A? = activity as A?

    fun <V : View> findViewById(id: Int): V = requireView().findViewById(id)

    /** 给这些 View 设置点击，回调 onClick */
    fun setOnClickListener(vararg views: View?) {
        // Null views are skipped.
        views.forEach { it?.setOnClickListener(this) }
    }

    override fun onClick(view: View) {}

    fun finish() {
        activity?.finish()
    }

    fun postDelayed(runnable: Runnable, delayMillis: Long): Boolean = handler.postDelayed(runnable, delayMillis)

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
