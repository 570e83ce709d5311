/*
 * Lets the user record expense receipts for one task and order, where each receipt is a photo, an
 * amount and a remark. Stored fee records are read through TaskDataManager on an IO thread and
 * turned into ReceiptItem entries, each mirrored by one inflated row in ll_receipt_container, so
 * receiptList and the container's children keep the same order. Picking a photo by camera or
 * gallery shows it at once and uploads it with EasyHttp; a returned URL marks the item as
 * uploaded. Submitting checks every item, then deletes the stored records for the task and order
 * and inserts the valid items before closing the screen.
 */
package com.eltaza.crowdsourcing.ui.activity

import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.eltaza.base.BaseDialog
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.app.AppActivity
import com.eltaza.crowdsourcing.datasource.TaskDataManager
import com.eltaza.crowdsourcing.datasource.TaskFeeData
import com.eltaza.crowdsourcing.http.api.UpdateImageApi
import com.eltaza.crowdsourcing.http.model.HttpData
import com.eltaza.crowdsourcing.other.ImageUtil
import com.eltaza.crowdsourcing.ui.dialog.BottomDialog
import com.eltaza.crowdsourcing.ui.dialog.WaitDialog
import com.blankj.utilcode.util.ImageUtils
import com.bumptech.glide.Glide
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.hjq.shape.layout.ShapeRelativeLayout
import com.hjq.shape.view.ShapeTextView

import java.io.File
import java.text.DecimalFormat

import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * receiptList is the single source for the total and for submission; each row writes back into its
 * own ReceiptItem through text watchers and photo callbacks.
 */
class FeeUploadActivity : AppActivity() {

    companion object {
        /**
         * Keys shared by start, which writes the extras, and initData, which reads them back.
         */
        private const val intentTaskId = "intent_task_id"
        private const val intentOrderId = "intent_order_id"

        /**
         * The two ids passed here scope both the records loaded on entry and the records replaced
         * on submit.
         */
        fun start(context: Context,pid:String,orderId:String) {
            val intent = Intent(context, FeeUploadActivity::class.java)
            intent.putExtra(intentTaskId,pid)
            intent.putExtra(intentOrderId,orderId)
            context.startActivity(intent)
        }
    }

    private var taskId = ""
    private var orderId = ""
    /**
     * Item i of this list belongs to child i of ll_receipt_container; deletion and photo callbacks
     * look up items by the row's container index, so both must be added and removed together.
     */
    val receiptList = mutableListOf<ReceiptItem>()

    /**
     * photoFile is set only for photos picked on this screen, photoUrl holds the server URL after
     * an upload, and photoPath carries the path from a stored record; isUploaded gates submission.
     */
    data class ReceiptItem(
        var photoFile: File? = null,
        var photoUrl:String = "",
        var photoPath: String = "",
        var amount: Double = 0.0,
        var remark: String = "",
        var isUploaded: Boolean = false,

    )

    // 用于格式化金额显示
    private val decimalFormat = DecimalFormat("0.00")
    /**
     * Built lazily on first use and shared by loading, uploading and submitting.
     */
    private val waitDialog: BaseDialog by lazy {
        WaitDialog.Builder(this@FeeUploadActivity)
            .setMessage("上传中")
            .create()
    }

    override fun getLayoutId(): Int {
        return R.layout.upload_fee_ticket
    }

    override fun initView() {
        // 添加收据按钮
        val addReceiptButton = findViewById<ShapeRelativeLayout>(R.id.rl_add_receipt)
        addReceiptButton.setOnClickListener {
            addReceiptItem()
        }

        //提交按钮
        val submitButton = findViewById<ShapeTextView>(R.id.tvSubmit)
        submitButton.setOnClickListener {
            Log.i("mao-", "点击了")
            submitReceipts()
        }

        //跳过
        val skipButton = findViewById<ShapeTextView>(R.id.tvSkip)
        skipButton.setOnClickListener {
            finish()
        }

    }

    override fun initData() {
        // The ids must be read before loadExistingReceipts, since the query is keyed on them.
        taskId = intent.getStringExtra(intentTaskId).toString()
        orderId = intent.getStringExtra(intentOrderId).toString()
        loadExistingReceipts()
    }

    //拿出子线程中的数据
    private fun loadExistingReceipts() {
        // The query runs inside the Observable body, so it executes on the IO scheduler; an
        // exception goes to onError, which only prints the trace and leaves the list empty.
        Observable.create<List<TaskFeeData>> {
            try {
                val data = TaskDataManager.getInstance().exportFeeInfos(taskId,orderId)
                Log.i("mao-","查询到共${data.size}条记录")
                it.onNext(data)
                it.onCompleted()
            }catch (e:Exception){
                Log.i("mao-","失败")
                it.onError(e)
            }
        }.subscribeOn(Schedulers.io())//子线程中操作数据库、拿数据
            .observeOn(AndroidSchedulers.mainThread())//主线程中更新
            .subscribe(object : Subscriber<List<TaskFeeData>>(){
                override fun onCompleted() {
                    Log.i("mao-","完成")
                }

                override fun onError(e: Throwable?) {
                    e?.printStackTrace()
                }

                override fun onNext(feeData: List<TaskFeeData>) {
                    // The dialog is shown and dismissed within this one main-thread callback.
                    waitDialog.show()
                    Log.i("mao-","Next")
                    // Stored records replace any rows already shown; with no records one blank
                    // item is added so the screen always has a row to fill in.
                    if (feeData.isNotEmpty()) {
                        // 清空现有的收据列表
                        receiptList.clear()
                        val container = findViewById<LinearLayout>(R.id.ll_receipt_container)
                        container.removeAllViews()

                        // 根据费用记录创建收据项
                        feeData.forEach { receiptData ->
                            val receiptItem = ReceiptItem(
                                photoUrl = receiptData.picUrl,
                                amount = receiptData.price,
                                isUploaded = true,
                                photoPath = receiptData.picPath,
                                remark = receiptData.desc
                            )

                            receiptList.add(receiptItem)
                            // The item is added before its view, so receiptList.size - 1 is its
                            // index and the delete-button check sees the new size.
                            addReceiptView(receiptItem, receiptList.size - 1)

                        }
                    } else {
                        // 如果没有记录，至少添加一个空的收据项
                        addReceiptItem()
                    }
                    // Amounts from stored records have to be summed here, since no text has been
                    // typed yet.
                    updateTotalAmount()
                    waitDialog.dismiss()
                }
            })
    }



    /**
     * Appends a blank item and its row; the total is refreshed even though a blank item adds 0.0.
     */
    private fun addReceiptItem() {
        val receiptItem = ReceiptItem()
        receiptList.add(receiptItem)
        addReceiptView(receiptItem, receiptList.size - 1)
        updateTotalAmount()
    }

    /**
     * Inflates one row, binds it to receiptItem and appends it to the container; position only
     * sets the title, e.g. position 2 gives "收据 3".
     */
    private fun addReceiptView(receiptItem: ReceiptItem, position: Int) {
        val container = findViewById<LinearLayout>(R.id.ll_receipt_container)
        val receiptView = LayoutInflater.from(this).inflate(
            R.layout.fee_ticket_item,
            container,
            false
        )

        // 获取视图引用
        val tvReceiptTitle = receiptView.findViewById<TextView>(R.id.tv_receipt_title)
        val ivDeleteReceipt = receiptView.findViewById<ImageView>(R.id.iv_delete_receipt)

        val rlPhotoArea = receiptView.findViewById<View>(R.id.rl_photo_area)
        val llAddPhotoHint = receiptView.findViewById<LinearLayout>(R.id.ll_add_photo_hint)
        val ivReceiptPhoto = receiptView.findViewById<ImageView>(R.id.iv_receipt_photo)
        val ivRetakePhoto = receiptView.findViewById<ImageView>(R.id.iv_retake_photo)

        val etAmount = receiptView.findViewById<EditText>(R.id.et_amount)
        val etRemark = receiptView.findViewById<EditText>(R.id.et_remark)

        // 设置收据标题
        tvReceiptTitle.text = "收据 ${position + 1}"

        // 设置删除按钮（第一个收据项不显示删除按钮）
        // 位置在点击时按容器中的当前顺序计算，删除其他收据后依然正确
        if (receiptList.size > 1) {
            // Visibility is decided once, when the row is created: a row added while it is the
            // only item never gets a delete button, even after more rows follow.
            ivDeleteReceipt.visibility = View.VISIBLE
            ivDeleteReceipt.setOnClickListener {
                // The index is looked up at click time, so it still matches receiptList after
                // earlier rows were removed.
                deleteReceiptItem(container.indexOfChild(receiptView), receiptView)
            }
        }


        // 照片点击事件
        rlPhotoArea.setOnClickListener {
            // The row's current index is passed so the chosen file and upload result land on the
            // matching item.
            imageChoose(ivReceiptPhoto,llAddPhotoHint,ivRetakePhoto,container.indexOfChild(receiptView))

        }

        //retake click
        ivRetakePhoto.setOnClickListener {
            imageChoose(ivReceiptPhoto,llAddPhotoHint,ivRetakePhoto,container.indexOfChild(receiptView))
        }

        // 金额输入监听
        etAmount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Text that does not parse, such as "" or ".", counts as 0.0, so clearing the
                // field drops the item from the total instead of keeping its old amount.
                receiptItem.amount = s?.toString()?.toDoubleOrNull() ?: 0.0
                updateTotalAmount()
            }
        })

        // 备注输入监听
        etRemark.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                receiptItem.remark = s?.toString() ?: ""
            }
        })
        
        // Only stored records get their fields filled in; the watchers are already attached, so
        // setText writes the values back, e.g. 12.5 is shown as "12.50" and parsed back to 12.5,
        // and the total is refreshed.
        if (receiptItem.isUploaded && receiptItem.photoPath.isNotEmpty()) {
            showReceiptPhoto(ivReceiptPhoto, llAddPhotoHint, ivRetakePhoto,receiptItem.photoPath)
            etAmount.setText(decimalFormat.format(receiptItem.amount))
            etRemark.setText(receiptItem.remark)
        }


        // 添加到容器
        container.addView(receiptView)
    }


    /**
     * Removes the item and its row at the same index, then renumbers every title in container
     * order so they read 收据 1 to n without gaps.
     */
    private fun deleteReceiptItem(position: Int, receiptView: View) {
        receiptList.removeAt(position)
        val container = findViewById<LinearLayout>(R.id.ll_receipt_container)
        container.removeView(receiptView)

        // 重新编号所有收据标题
        for (i in 0 until container.childCount) {
            val titleView = container.getChildAt(i).findViewById<TextView>(R.id.tv_receipt_title)
            titleView.text = "收据 ${i + 1}"
        }

        updateTotalAmount()
    }

     /**
      * Sums every item's amount and formats it to two decimals, e.g. 12.5 and 3 give "¥15.50", and
      * an empty list gives "¥0.00".
      */
     fun updateTotalAmount() {
        var total = 0.0
        for (receipt in receiptList) {
            total += receipt.amount
        }
        findViewById<TextView>(R.id.tv_total_amount).text = "¥${decimalFormat.format(total)}"
    }


    /**
     * Called with a stored record's photoPath; the add hint is hidden and Glide loads the image
     * into the photo view.
     */
    private fun showReceiptPhoto(
        ivReceiptPhoto: ImageView, llAddPhotoHint: LinearLayout,
        ivRetakePhoto: ImageView, photoUrl: String
    ) {
        llAddPhotoHint.visibility = View.GONE
        ivReceiptPhoto.visibility = View.VISIBLE
        ivRetakePhoto.visibility = View.VISIBLE

        // 网络图片使用 glide 加载
        Glide.with(this).load(photoUrl).into(ivReceiptPhoto)
    }

     /**
      * Used for a freshly picked file, which is decoded into a bitmap with ImageUtils instead of
      * being loaded through Glide.
      */
     fun showLocalReceiptPhoto(
        ivReceiptPhoto: ImageView, llAddPhotoHint: LinearLayout,
        ivRetakePhoto: ImageView, file: File?
    ) {
        llAddPhotoHint.visibility = View.GONE
        ivReceiptPhoto.visibility = View.VISIBLE
        ivRetakePhoto.visibility = View.VISIBLE
        // 本地图片直接显示
        ivReceiptPhoto.setImageBitmap(ImageUtils.getBitmap(file))

    }


    /**
     * Choice 0 is the first entry, 拍照, and opens the camera; any other choice opens the gallery.
     * Both routes end in one listener that stores the file on the item at position, shows it and
     * starts the upload; a null file leaves the item unchanged.
     */
    fun  imageChoose(
        ivReceiptPhoto: ImageView, llAddPhotoHint: LinearLayout,
        ivRetakePhoto: ImageView,position: Int
    ) {
        val data: MutableList<String> = ArrayList()
        data.add("拍照")
        data.add("从相册选择")
        BottomDialog.Builder(this)
            .setList(data)
            .setListener(object : BottomDialog.OnListener<String?> {
                override fun onSelected(dialog: BaseDialog?, choice: Int, data: String?) {
                    val listener: (File?) -> Unit = { file ->
                        if (file != null) {
                            receiptList[position].photoFile = file
                            showLocalReceiptPhoto(ivReceiptPhoto, llAddPhotoHint, ivRetakePhoto, file)
                            uploadImage(file, position)
                        }
                    }
                    if (choice == 0) {
                        getByCamera(listener)
                    } else {
                        getByGallery(listener)
                    }
                }

                override fun onCancel(dialog: BaseDialog?) {
                    dialog?.dismiss()
                }
            })
            .show()


    }

    /**
     * A camera error is only shown as a toast; the listener is not called, so the item keeps its
     * previous photo.
     */
    private fun getByCamera(function: (File?) -> Unit) {
        CameraActivity.start(this, object : CameraActivity.OnCameraListener {
            override fun onSelected(file: File) {
                function(file)
            }

            override fun onError(details: String) {
                toast(details)
            }
        })
    }

    /**
     * The gallery is opened with 1 and only the first returned path is used.
     */
    private fun getByGallery(function: (File?) -> Unit) {
        ImageSelectActivity.start(this, 1, object : ImageSelectActivity.OnPhotoSelectListener {
            override fun onSelected(data: MutableList<String>) {
                function(File(data[0]))
            }
        })
    }




     /**
      * Posts the file and takes the first URL from the response list. A non-empty URL sets
      * photoUrl and isUploaded; an empty or missing URL, or a failed request, sets isUploaded to
      * false so submit stops at this item. The wait dialog is dismissed on every outcome.
      */
     fun uploadImage( file:File, position: Int) {

        waitDialog.show()
        EasyHttp.post(this).api(UpdateImageApi().apply {
            // ImageUtil is called on the file with a size target inside the apply block, before
            // the same file is attached to the request.
            ImageUtil.compressBmpFileToTargetSize(file,1040000L)
            setImage(file)
        }).request(object :OnHttpListener<HttpData<List<String>>>{

           override fun onSucceed(result: HttpData<List<String>>?) {
               waitDialog.dismiss()

               val imageUrl: String? = result?.data?.get(0)

                if (imageUrl != null && imageUrl.isNotEmpty()) {
                    // 将上传的图片URL保存到数据源中
                    receiptList[position].photoUrl = imageUrl
                    receiptList[position].isUploaded = true

                    toast("图片上传成功")

                } else {
                    toast("图片上传失败")
                    receiptList[position].isUploaded = false
                }


           }

           override fun onFail(e: Exception?) {
               waitDialog.dismiss()
               toast("图片上传失败")
               receiptList[position].isUploaded = false

           }

       })

    }


    /**
     * The loop stops at the first item, counting from 1, whose photo is not uploaded or whose
     * amount is not positive, and names it in the toast; e.g. amounts 5 and 0 stop at receipt 2.
     */
    private fun submitReceipts() {
        // 验证数据
        var index = 0
        for (receipt in receiptList) {
            index++
            if (receipt.isUploaded.not()) {
                toast("收据 $index 的图片还在上传，请稍候")
                return
            }
            if (receipt.amount <= 0) {
                toast("请检查收据 $index 的有效金额！")
                return
            }
        }

        // Once the loop passes, every item meets this filter, so the result is empty only when
        // receiptList itself is empty.
        val sureReceipts = receiptList.filter {
            it.isUploaded && it.amount > 0
        }

        if (sureReceipts.isEmpty()) {
            toast("请至少添加一个有效的收据信息")
            return
        }

        if (receiptList.any { it.photoFile != null && !it.isUploaded }) {
            toast("请等待图片上传完成")
            return
        }

        Observable.create<Int> { emitter ->
            try {

                // delFeeInfos runs before any insert and is keyed on the same task and order ids,
                // so the submitted items are written in place of the earlier ones instead of
                // beside them.
                TaskDataManager.getInstance().getDatabase().dao.delFeeInfos(taskId,orderId)

                for ((index, receipt) in sureReceipts.withIndex()) {
                    Log.i("mao-","${receipt.photoUrl}, $index, ${receipt.amount}, ${receipt.photoFile?.path ?: ""}, ${receipt.remark}")
                    // A file picked on this screen supplies picPath; loaded records fall back to
                    // their stored photoPath. The index within sureReceipts is passed as type.
                    val feeData = generateFeeInfo(
                        receipt.photoUrl,index, receipt.amount, receipt.photoFile?.path ?: receipt.photoPath,
                        receipt.remark
                    )
                    TaskDataManager.getInstance().getDatabase().dao.insert(feeData)
                }
                // onNext shows the wait dialog on the main thread, and onCompleted right after
                // dismisses it and closes the screen.
                emitter.onNext(0)
                emitter.onCompleted()
            }catch (e:Exception){
                emitter.onError(e)
            }

        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object :Subscriber<Int>(){


                override fun onCompleted() {
                    Log.i("mao-","done")
                    waitDialog.dismiss()
                    toast("收据信息提交成功")
                    finish()
                }

                // On failure the screen stays open with its rows intact, so the user can submit
                // again.
                override fun onError(e: Throwable?) {
                    waitDialog.dismiss()
                    e?.printStackTrace()
                    toast("保存失败")
                }

                override fun onNext(t: Int?) {
                    waitDialog.show()
                }

            })
    }


    /**
     * Each record gets taskId and orderId from the fields and the current time in milliseconds
     * when it is built.
     */
    private fun generateFeeInfo(
        picUrl: String, type: Int, price: Double,
        picPath: String, desc:String
    ): TaskFeeData {
        return TaskFeeData(taskId,orderId,type,
            System.currentTimeMillis(),
            picUrl, picPath, price, desc)
    }

}
