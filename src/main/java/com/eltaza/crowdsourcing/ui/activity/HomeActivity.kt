/*
 * Hosts the main screen, which has three tabs: a bottom navigation RecyclerView and a ViewPager of
 * three fragments kept in step, a toolbar whose title follows the tab, and an IconSwitch that
 * picks the task type. initView builds the navigation menu first. initData then requests user
 * info, fills the pager and calls onNewIntent, so the tab named in the launching intent is shown.
 * onNavigationItemSelected also writes Constants.tabSelected, which onCheckChanged later reads to
 * decide how to refresh. Back leaves the app only when DoubleClickHelper.isOnDoubleClick is true.
 */
package com.eltaza.crowdsourcing.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.eltaza.base.FragmentPagerAdapter
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.app.AppActivity
import com.eltaza.crowdsourcing.app.AppFragment
import com.eltaza.crowdsourcing.http.api.UserInfoApi
import com.eltaza.crowdsourcing.http.model.HttpData
import com.eltaza.crowdsourcing.manager.ActivityManager
import com.eltaza.crowdsourcing.other.Constants
import com.eltaza.crowdsourcing.other.DoubleClickHelper
import com.eltaza.crowdsourcing.other.LoginUserInfo
import com.eltaza.crowdsourcing.ui.adapter.NavigationAdapter
import com.eltaza.crowdsourcing.ui.fragment.HomeFragment
import com.eltaza.crowdsourcing.ui.fragment.MineFragment
import com.eltaza.crowdsourcing.ui.fragment.TaskAllFragment
import com.gyf.immersionbar.ImmersionBar
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.polyak.iconswitch.IconSwitch

class HomeActivity : AppActivity(), NavigationAdapter.OnNavigationListener, IconSwitch.CheckedChangeListener {

    companion object {
        private const val INTENT_KEY_IN_FRAGMENT_CLASS = "fragmentClass"
        private const val INTENT_KEY_IN_FRAGMENT_INDEX = "fragmentIndex"

        /**
         * Puts the fragment class into the intent as a Serializable extra, which onNewIntent reads
         * back. A context that is not an Activity has no task to join, so FLAG_ACTIVITY_NEW_TASK
         * is added before starting.
         */
        @JvmOverloads
        fun start(context: Context, fragmentClass: Class<out AppFragment<*>> = HomeFragment::class.java) {
            val intent: Intent = Intent(context, HomeActivity::class.java)
            intent.putExtra(INTENT_KEY_IN_FRAGMENT_CLASS, fragmentClass)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    /**
     * The views are looked up lazily on first use. Because they are nullable, a missing view makes
     * the later ?. calls do nothing instead of throwing.
     */
    private val viewPager: ViewPager? by lazy { findViewById(R.id.vp_home_pager) }
    private val navigationView: RecyclerView? by lazy { findViewById(R.id.rv_home_navigation) }
    private val iconSwitch : IconSwitch? by lazy {findViewById(R.id.taskTypeSelect)}

    private var pagerAdapter: FragmentPagerAdapter<AppFragment<*>>? = null
    private var navigationAdapter: NavigationAdapter? = null

    /**
     * The toolbar title for each tab position. Indexes 0 to 2 must line up with the navigation
     * items and the pager fragments.
     */
    val titles = arrayOf(
        R.string.home_nav_index,
        R.string.home_nav_found,
        R.string.home_nav_me
    )

    override fun getLayoutId(): Int {
        return R.layout.home_activity
    }

    override fun initView() {

        ImmersionBar.setTitleBar(this,findViewById<Toolbar>(R.id.toolbar))

        // 导航菜单
        val navigationAdapter : NavigationAdapter = NavigationAdapter(this)
        // The order of addItem calls sets the positions 0, 1 and 2. This order must match the
        // fragments added to the pager in initData and the titles array.
        navigationAdapter.addItem(NavigationAdapter.MenuItem(
            navigationAdapter.getString(R.string.home_nav_index),
            ContextCompat.getDrawable(this, R.drawable.home_home_selector)))
        navigationAdapter.addItem(NavigationAdapter.MenuItem(
            navigationAdapter.getString(R.string.home_nav_found),
            ContextCompat.getDrawable(this, R.drawable.home_found_selector)))
        navigationAdapter.addItem(NavigationAdapter.MenuItem(
            navigationAdapter.getString(R.string.home_nav_me),
            ContextCompat.getDrawable(this, R.drawable.home_me_selector)))
        navigationAdapter.setOnNavigationListener(this)

        navigationView?.adapter = navigationAdapter
        // The local value shadows this field, so it is copied here for switchFragment and
        // onDestroy to use.
        this.navigationAdapter = navigationAdapter

        iconSwitch?.setCheckedChangeListener(this)
    }

    override fun initData() {
        getUserInfo()
        val pagerAdapter = FragmentPagerAdapter<AppFragment<*>>(this)
        pagerAdapter.addFragment(HomeFragment.newInstance())
        pagerAdapter.addFragment(TaskAllFragment.newInstance())
        pagerAdapter.addFragment(MineFragment.newInstance())
        viewPager?.adapter = pagerAdapter
        // pagerAdapter must be assigned before the onNewIntent call below, because onNewIntent
        // does nothing while it is null.
        this.pagerAdapter = pagerAdapter

        // 默认加载首页
        onNewIntent(intent)
    }

    /**
     * Runs asynchronously. On success the user info is stored in LoginUserInfo.userInfo; on
     * failure nothing happens, so the previous value stays.
     */
    private fun getUserInfo(){
        EasyHttp.get(this)
            .api(UserInfoApi())
            .request(object: OnHttpListener<HttpData<UserInfoApi.UserInfo>> {
                override fun onSucceed(data: HttpData<UserInfoApi.UserInfo>) {
                    LoginUserInfo.userInfo = data.getData()
                }
                override fun onFail(e: Exception) {
                }

            })

    }

    /**
     * Maps the class extra written by start to a pager index. A result of -1 is dropped by
     * switchFragment.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        pagerAdapter?.let {
            // 切换到 Intent 中指定的 Fragment
            switchFragment(it.getFragmentIndex(getSerializable(INTENT_KEY_IN_FRAGMENT_CLASS) as Class<*>?))
        }
    }

    /**
     * Saves the pager position so onRestoreInstanceState can return to the same tab after the
     * activity is recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        viewPager?.let {
            // 当前 Item 位置保存到 Bundle 中
            outState.putInt(INTENT_KEY_IN_FRAGMENT_INDEX, it.currentItem)
        }
    }

    /**
     * Runs after onCreate, so the adapters built in initView and initData already exist when
     * switchFragment uses them.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // 从 Saved Instance State 中恢复
        switchFragment(savedInstanceState.getInt(INTENT_KEY_IN_FRAGMENT_INDEX))
    }

    /**
     * 切换到指定的 Fragment 中
     */
    private fun switchFragment(fragmentIndex: Int) {
        // -1 is the no-match value, so the current tab is left as it is.
        if (fragmentIndex == -1) {
            return
        }
        when (fragmentIndex) {
            // Only indexes 0 to 2 move the pager, the navigation selection and the title; any
            // other index is ignored, which keeps titles[fragmentIndex] in range. Unlike
            // onNavigationItemSelected, this path does not update Constants.tabSelected or the
            // selectPart visibility.
            0, 1,2 -> {
                viewPager?.setCurrentItem(fragmentIndex)
                navigationAdapter?.setSelectedPosition(fragmentIndex)
                findViewById<Toolbar>(R.id.toolbar).setTitle(titles[fragmentIndex])

            }
            else -> {
            }
        }

    }

    /**
     * LEFT sets the task type to "road" and RIGHT sets it to "poi". The refresh then depends on
     * the current tab: on tab "0" the map refreshes its tasks, on tab "1" the user is asked to
     * pull down to refresh, and on tab "2" nothing happens.
     */
    override fun onCheckChanged(current: IconSwitch.Checked) {
        Log.i("Mao","切换状态" + current)
        if(current == IconSwitch.Checked.LEFT){
            Constants.taskType = "road"
            Toast.makeText(application,"即将展示道路任务 >_<",Toast.LENGTH_SHORT).show()
        }else{
            Constants.taskType = "poi"
            Toast.makeText(application,"即将展示点任务 :)",Toast.LENGTH_SHORT).show()
        }

        if(Constants.tabSelected == "0"){
            HomeFragment.moveMapToRefreshTasks()
        }else if(Constants.tabSelected == "1"){
            Log.i("Mao","开始更新任务列表")
            toast("请下拉刷新 :)")
        }
    }


    /**
     * [NavigationAdapter.OnNavigationListener]
     */
    override fun onNavigationItemSelected(position: Int): Boolean {
        // The toolbar title is looked up with titles[position] before any of the position checks
        // below.
        viewPager?.setCurrentItem(position)
        findViewById<Toolbar>(R.id.toolbar).setTitle(titles[position])

        // Tabs 0 and 1 show selectPart and tab 2 hides it. Each case records its tab in
        // Constants.tabSelected as a string for onCheckChanged to read.
        if (position == 0) {
            findViewById<LinearLayout>(R.id.selectPart).visibility = View.VISIBLE
            HomeFragment.moveMapToRefreshTasks() // 刷新地图控制
            Constants.tabSelected = "0"
            return true
        }

        if(position == 1){
            findViewById<LinearLayout>(R.id.selectPart).visibility = View.VISIBLE
            Constants.tabSelected = "1"
            return true
        }

        if(position == 2){
            findViewById<LinearLayout>(R.id.selectPart).visibility = View.GONE
            Constants.tabSelected = "2"
            return true
        }
        return false
    }

    override fun createStatusBarConfig(): ImmersionBar {
        return super.createStatusBarConfig()
            // 指定导航栏背景颜色
            .navigationBarColor(R.color.white)
    }

    /**
     * The first press only shows a hint. When isOnDoubleClick is true, the task moves to the
     * background, and after 300 ms every activity tracked by ActivityManager is finished.
     */
    override fun onBackPressed() {
        if (!DoubleClickHelper.isOnDoubleClick) {
            toast(R.string.home_exit_hint)
            return
        }

        // 先退到后台，延迟后关闭所有 Activity
        moveTaskToBack(false)
        postDelayed({
            ActivityManager.getInstance().finishAllActivities()
        }, 300)
    }

    /**
     * Clears the adapters and the navigation listener so they no longer hold references to this
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        viewPager?.adapter = null
        navigationView?.adapter = null
        navigationAdapter?.setOnNavigationListener(null)
    }
}
