/*
 * Shows task pictures in a RecyclerView and lets each row delete its own picture. Binding loads
 * each bitmap from the item's imagePath. The delete button captures the TaskData at click time and
 * runs TaskDataManager.delPics on an IO thread. Back on the main thread, it removes that same item
 * from itemList and notifies the adapter. itemList is the caller's list and is changed in place,
 * so the item count always follows its size.
 */
package com.eltaza.crowdsourcing.other

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.datasource.TaskData
import com.eltaza.crowdsourcing.datasource.TaskDataManager
import com.blankj.utilcode.util.ImageUtils
import java.io.File
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func1
import rx.schedulers.Schedulers
import rx.Observable

class RecyclerAdapter(val itemList: MutableList<TaskData>) :
    RecyclerView.Adapter<RecyclerAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemview = LayoutInflater.from(parent.context).inflate(R.layout.pic_list_item, parent, false)
        return MyViewHolder(itemview)
    }

    override fun getItemCount(): Int = itemList.size

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        if (itemList.size>0){
            holder.pic_item.setImageBitmap(ImageUtils.getBitmap(File(itemList.get(position).imagePath)))
        } else{
            holder.pic_item.setImageBitmap(null)
        }
        // Listeners are set on every bind and replace those left over from the holder's previous
        // item.
        holder.itemView.setOnClickListener {
            Toast.makeText(holder.itemView.context, "暂不能查看大图", Toast.LENGTH_SHORT).show()
        }
        holder.del_pic.setOnClickListener {
            // 以点击时的实际位置为准，前面的条目删除后绑定时的位置已失效
            val currentPosition = holder.adapterPosition
            // NO_POSITION means the holder is no longer bound to an item, for instance because its
            // row was just removed, so the click is ignored.
            if (currentPosition == RecyclerView.NO_POSITION) {
                return@setOnClickListener
            }
            // The picture is kept, because earlier deletions may move it before this one completes.
            val item = itemList.get(currentPosition)
            // just(1) only starts the chain; the value itself is never used.
            Observable.just(1)
                .subscribeOn(Schedulers.io())
                .map(object : Func1<Int,Boolean>{
                    override fun call(x: Int): Boolean {
                        // Any exception from delPics becomes false rather than an error, so the
                        // failure reaches onNext and shows the retry toast there.
                        var deleted = false
                        try {
                            TaskDataManager.getInstance().delPics(item.imageName)
                            deleted = true
                        } catch (e:Exception){
                        }
                        return deleted
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Subscriber<Boolean>() {
                    override fun onCompleted() {

                    }

                    // Only errors raised outside the try block in the map step arrive here, and
                    // they show the same retry toast.
                    override fun onError(e: Throwable?) {
                        Toast.makeText(holder.pic_item.context, "删除失败，请重试", Toast.LENGTH_SHORT).show()
                    }

                    override fun onNext(rs: Boolean) {
                        if (rs){
                            // The list must shrink before notifyItemRemoved, otherwise the item
                            // count no longer matches the list. The picture's position is the one
                            // it has now, unless it already left.
                            val at = itemList.indexOf(item)
                            if (at >= 0) {
                                itemList.removeAt(at);
                                notifyItemRemoved(at)
                            }
                        } else{
                            Toast.makeText(holder.pic_item.context, "删除失败，请重试", Toast.LENGTH_SHORT).show()
                        }
                    }
                })
        }

        }

    /**
     * Holds the picture view and the delete button of one pic_list_item row, each looked up once
     * when the row is inflated.
     */
    class MyViewHolder(itemview: View) :RecyclerView.ViewHolder(itemview){
        val pic_item: ImageView = itemview.findViewById(R.id.pic_part)
        val del_pic: ImageView = itemview.findViewById(R.id.close_pic)
    }
}
