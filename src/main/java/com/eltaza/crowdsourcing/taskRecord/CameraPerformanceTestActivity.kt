/*
 * Measures how fast the device can produce consecutive camera frames and stores a pass/fail value
 * in Constants.TEST_CAMERA_PASS_FLAG. The button in onCreate runs the screenshot path: a
 * main-dispatcher coroutine repeatedly grabs the preview frame from the texture view, saves it as
 * JPEG under picBasePath, and records a timestamp each round. A second path chains camera shots
 * through the picture-taken listener: each saved photo's completion requests the next shot until
 * targetTestNumber is reached. Both paths share the same string accumulators, timestamp list and
 * result views, which are reset before each run, and both judge the result by comparing
 * calculateAverageInterval with a fixed millisecond limit.
 */
package com.eltaza.crowdsourcing.taskRecord

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Surface
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.app.AppActivity
import com.eltaza.crowdsourcing.camera.CameraTextureView
import com.eltaza.crowdsourcing.other.Constants
import com.eltaza.crowdsourcing.other.ImageUtil
import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.FileUtils
import com.hjq.toast.ToastUtils
import com.tencent.jasmine.camera.CameraConst
import com.tencent.jasmine.camera.api.AutoFitTextureView
import com.tencent.jasmine.camera.api.Camera
import com.tencent.jasmine.camera.api.CameraApi
import com.tencent.jasmine.camera.api.CameraOptions

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class CameraPerformanceTestActivity : AppActivity() {
    var mCamera: Camera? = null
    /**
     * Counts pictures whose save completed in the picture path. onCompleted compares it with
     * targetTestNumber to decide whether to shoot again.
     */
    var testCount: Int = 0;
    var targetTestNumber = 10
    /**
     * These are comma-separated display strings built by appending. Each run clears them in
     * startContinuousScreenshots or startTest, so a new run starts from empty text.
     */
    var picTimeList = ""
    var picTimeSpendList = ""
    /**
     * Holds one millisecond timestamp per capture round. Consecutive differences give the
     * intervals shown in picTimeSpends and averaged for the verdict. On reset the list is replaced
     * with a new one rather than cleared.
     */
    var picTsList = mutableListOf<Long>()
    var picSizeList=""
    var picKbList=""
    /**
     * Resolved on first access from the external cache directory. initData creates the folder so
     * captureAndSaveScreenshot can open files there.
     */
    private val picBasePath: String by lazy {
        "${externalCacheDir?.absolutePath}/test"
    }
    override fun getLayoutId(): Int {
        return R.layout.camera_pfm_test
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the screenshot path is started from the UI, with 10 rounds passed as times.
        findViewById<Button>(R.id.startTestButton).setOnClickListener { _ ->
            findViewById<CameraTextureView>(R.id.camera_texture_view_test)?.let {
                startContinuousScreenshots(it, 10)
            }
        }
    }

    override fun initView() {
    }

    override fun initData() {
        initCamera()
        FileUtils.createOrExistsDir(picBasePath)
    }

    private fun initCamera() {
        // Uses the smallest capture size, continuous-picture focus and API 1 preview mode on the
        // inner TextureView, which the screenshot path also reads from.
        val options = CameraOptions()
            .activity(this)
            .textureView(findViewById<CameraTextureView>(R.id.camera_texture_view_test).textureView)
            .photoSize(CameraConst.MIN_CAPTURE_SIZE)
            .apiType(CameraOptions.CAMERA_API_1_preview)
            .focusMode(CameraOptions.CAMERA_FOCUS_MODE_CONTINUOUS_PICTURE)

        mCamera = Camera(options)
        mCamera?.init()

        mCamera?.setOnPictureTakenListener(object :CameraApi.OnPictureTakenListener{
            override fun onPictureTaken(imageData: ByteArray?) {
                // A null frame shows a toast and returns without requesting another picture, so
                // the chained sequence stops here.
                if (imageData == null) {
                    ToastUtils.show("保存照片失败")
                    return
                }
                // 异步处理图片保存，避免阻塞主线程
                Observable.fromCallable {
                    // Runs on an IO thread through subscribeOn. Each photo goes to filesDir under
                    // a millisecond-stamped name, not to picBasePath. A failed write throws, which
                    // routes to onError.
                    val timestamp = System.currentTimeMillis()
                    val photoFile = File(filesDir, "photo_$timestamp.jpg")
                    val success = FileIOUtils.writeFileFromBytesByStream(photoFile, imageData)
                    if (!success) {
                        throw Exception("图片保存失败")
                    }
                    // The bitmap is decoded only to read its dimensions. The byte count is shown
                    // in whole KB using integer division, e.g. 150000 bytes gives 146kb.
                    val bitmap = ImageUtil.decryptDecodeBitmap(imageData, 1280, 720)
                    picSizeList += "${bitmap.width}x${bitmap.height},"
                    findViewById<TextView>(R.id.picSize).text = picSizeList
                    picKbList += "${imageData.size / 1024}kb,"
                    findViewById<TextView>(R.id.picKbs).text = picKbList
                    bitmap
                }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Subscriber<Bitmap>() {
                        // Runs on the main thread after the save. testCount rises once per
                        // completed picture and decides whether another shot follows.
                        override fun onCompleted() {
                            testCount++
                            if (targetTestNumber > testCount) {
                                // The timestamp is taken right after the next shot is requested.
                                // With targetTestNumber 10, testCount 1 to 9 trigger nine more
                                // shots and nine timestamps, so the average at testCount 10 covers
                                // eight intervals. The first shot from startTest records no
                                // timestamp.
                                mCamera?.takePicture()
                                picTimeList += getLocTime() + ", "
                                picTsList.add(System.currentTimeMillis())
                                if (picTsList.size > 1) {
                                    picTimeSpendList += "${
                                        picTsList[picTsList.size - 1] - picTsList[picTsList.size - 2]
                                    }ms, "
                                    findViewById<TextView>(R.id.picTimeSpends).text = picTimeSpendList
                                }
                                findViewById<TextView>(R.id.picTimes).text = picTimeList

                            }else {
                                Toast.makeText(getContext(), "拍照${targetTestNumber}次完成", Toast.LENGTH_SHORT).show()
                                // 统计平均耗时 ，超过500ms 不合格
                                val timeSpend = calculateAverageInterval(picTsList)
                                findViewById<TextView>(R.id.averageTimeText).text = "平均拍照耗时: ${timeSpend}ms"
                                if(timeSpend>500){
                                    findViewById<TextView>(R.id.statusText).text = "测试结果: 很遗憾，手机性能不足，不支持插帧拍摄。"
                                    Constants.TEST_CAMERA_PASS_FLAG = -1
                                    findViewById<TextView>(R.id.statusText).setTextColor(Color.RED)

                                }else{
                                    findViewById<TextView>(R.id.statusText).text = "测试结果：恭喜你，你的手机支持插帧拍摄！"
                                    Constants.TEST_CAMERA_PASS_FLAG = 1
                                    findViewById<TextView>(R.id.statusText).setTextColor(Color.GREEN)
                                }
                            }

                        }

                        // Errors are only logged. testCount does not advance and no further
                        // picture is requested, so the sequence ends.
                        override fun onError(e: Throwable) {
                            e.printStackTrace()
                        }

                        override fun onNext(t: Bitmap) {

                        }
                    })
            }

            override fun onPictureTakenError() {

            }

        })

    }

    /**
     * Returns the time of day to the millisecond and also logs it. It is used only for display,
     * while intervals come from currentTimeMillis.
     */
    internal fun getLocTime(): String {
        // 获取当前时间
        val currentTime = LocalTime.now()
        // 定义一个格式化器
        val formatter = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")
        // 格式化并输出当前时间
        Log.i("KAI1", currentTime.format(formatter))
        return currentTime.format(formatter)
    }

    /**
     * The sum of consecutive differences equals last minus first, so the result is that span
     * divided by the number of gaps. For example, [0, 120, 260] gives 260 / 2 = 130.0. The divisor
     * is converted to Double so the result is not truncated. Throws for fewer than two entries.
     */
    fun calculateAverageInterval(picTsList: List<Long>): Double {
        if (picTsList.size < 2) {
            throw IllegalArgumentException("时间戳列表中至少需要两个时间戳来计算间隔")
        }

        // 计算总间隔
        var totalInterval: Long = 0
        for (i in 1 until picTsList.size) {
            totalInterval += (picTsList[i] - picTsList[i - 1])
        }

        // 计算并返回平均间隔
        return totalInterval / (picTsList.size - 1).toDouble()
    }

    /**
     * Called on the main dispatcher. Takes the preview's current frame and writes it as a
     * quality-90 JPEG. Only frames large enough add their size and KB to the lists and refresh the
     * two views. Only IOException is caught.
     */
    private suspend fun captureAndSaveScreenshot(textureView: CameraTextureView) {
        try {
            // 获取TextureView的Bitmap
            val bitmap = textureView.textureView.bitmap

            // 创建一个文件来保存Bitmap
            val sdf = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
            val currentDateAndTime = sdf.format(Date())
            val nowTime = System.currentTimeMillis()
            val file = File(picBasePath, "screenshot_${currentDateAndTime}_$nowTime.jpg")
            // The stream is opened before the size check, so a file is created under picBasePath
            // even for frames that are then not recorded.
            val fos = FileOutputStream(file)

            // 压缩Bitmap并保存到文件
            bitmap?.compress(Bitmap.CompressFormat.JPEG, 90, fos)
            // byteCount is pixel data in bytes. At 4 bytes per ARGB_8888 pixel, 20480 bytes is
            // 5120 pixels, e.g. 80x64. A null bitmap counts as 0 and takes this branch.
            if ((bitmap?.byteCount ?: 0) <= 10*1024*2) {
                // 图片太小 可能  没开摄像头，不记录
                fos.close()
            } else {
                // The stream is closed before file.length() is read, so the KB figure covers the
                // whole written file. The view updates then switch back to Main.
                withContext(Dispatchers.IO) {
                    fos.flush()
                    fos.close()
                    picSizeList += "${bitmap?.width}x${bitmap?.height},"
                    picKbList += "${file.length() / 1024}kb,"
                }
                withContext(Dispatchers.Main) {
                    findViewById<TextView>(R.id.picSize).text = picSizeList
                    findViewById<TextView>(R.id.picKbs).text = picKbList
                }
            }


        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Resets all shared state and views, then runs the capture rounds on the main dispatcher.
     * Results are judged against 100 ms, a stricter limit than the picture path's 500 ms.
     */
    private fun startContinuousScreenshots(textureView: CameraTextureView, times: Int) {
        findViewById<TextView>(R.id.picTimes).text = ""
        findViewById<TextView>(R.id.picTimeSpends).text = ""
        findViewById<TextView>(R.id.statusText).text = "测试中..."
        testCount = 0
        picTimeSpendList = ""
        picTimeList = ""
        picKbList = ""
        picSizeList = ""
        picTsList = mutableListOf<Long>()
        // 启动连续截屏
        GlobalScope.launch(Dispatchers.Main) {
            var i = 0
            // One capture runs before the loop and records no timestamp. Each loop round stamps
            // the time and captures again. With times 10 that gives 11 captures, 10 timestamps and
            // 9 averaged intervals. A times value below 2 would make calculateAverageInterval
            // throw.
            captureAndSaveScreenshot(textureView)
            // ++i runs before the comparison, so i takes the values 1 through times.
            while (true && ++i <= times) {
                picTimeList += getLocTime() + ", "
                picTsList.add(System.currentTimeMillis())
                if (picTsList.size > 1) {
                    picTimeSpendList += "${
                        picTsList[picTsList.size - 1] - picTsList[picTsList.size - 2]
                    }ms, "
                    findViewById<TextView>(R.id.picTimeSpends).text = picTimeSpendList
                }
                findViewById<TextView>(R.id.picTimes).text = picTimeList
                captureAndSaveScreenshot(textureView)
            }
            Toast.makeText(getContext(), "拍照${targetTestNumber}次完成", Toast.LENGTH_SHORT).show()
            // 统计平均耗时 ，超过100ms 不合格
            val timeSpend = calculateAverageInterval(picTsList)
            findViewById<TextView>(R.id.averageTimeText).text = "平均拍照耗时: ${timeSpend}ms"
            // An average above 100 ms sets TEST_CAMERA_PASS_FLAG to -1 with red text; otherwise it
            // is 1 with green text.
            if(timeSpend>100){
                findViewById<TextView>(R.id.statusText).text = "测试结果: 很遗憾，手机性能不足，不支持插帧拍摄。"
                Constants.TEST_CAMERA_PASS_FLAG = -1
                findViewById<TextView>(R.id.statusText).setTextColor(Color.RED)

            }else{
                findViewById<TextView>(R.id.statusText).text = "测试结果：恭喜你，你的手机支持插帧拍摄！"
                Constants.TEST_CAMERA_PASS_FLAG = 1
                findViewById<TextView>(R.id.statusText).setTextColor(Color.GREEN)
            }
        }
    }



    /**
     * Creates a new ARGB_8888 bitmap sized to the view and saves it as a quality-100 PNG under
     * picBasePath with a timestamped name. The saved path is logged on success.
     */
    fun captureFromTextureView(textureView: AutoFitTextureView) {
        // 获取TextureView的SurfaceTexture
        val surfaceTexture = textureView.surfaceTexture

        // 创建一个Surface（之后未使用）
        val surface = Surface(surfaceTexture)

        // 创建一个Bitmap，大小与TextureView相同
        val bitmap = Bitmap.createBitmap(textureView.width, textureView.height, Bitmap.Config.ARGB_8888)

        // 用Canvas将该Bitmap绘制到它自身上
        val canvas = Canvas(bitmap)
        canvas.drawBitmap(bitmap, 0f, 0f, null)

        // 保存Bitmap到文件
        val sdf = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
        val currentDateAndTime = sdf.format(Date())
        val nowTime = System.currentTimeMillis()
        val file = File(picBasePath, "screenshot_${currentDateAndTime}_$nowTime.png")

        try {
            val fos = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.flush()
            fos.close()

            // 记录保存路径
            Log.i("Kai","Screenshot saved to: ${file.absolutePath}")
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Starts the picture path. It clears the same state as startContinuousScreenshots, then
     * requests the first photo. onPictureTaken and onCompleted continue the sequence from there.
     */
    private fun startTest() {
        findViewById<TextView>(R.id.picTimes).text = ""
        findViewById<TextView>(R.id.picTimeSpends).text = ""
        findViewById<TextView>(R.id.statusText).text = "测试中..."
        testCount = 0
        picTimeSpendList = ""
        picTimeList = ""
        picKbList = ""
        picSizeList = ""
        picTsList = mutableListOf<Long>()
        mCamera?.takePicture()
    }




}
