/*
 * Shows CommonData rows as picture cards: each card loads one or two pictures from file paths, a
 * picture count, a remark cut to five characters and, when type is 1, a state and floor line.
 * Tapping a card opens CompanyRecordActivity with a key built from the row. Tapping its close icon
 * runs TaskDataManager.delLines on an IO thread and then, back on the main thread, removes the row
 * from itemList and notifies the adapter. itemList is shared with the caller and deletions change
 * it in place, while type stays the same for the adapter's whole life.
 */
package com.eltaza.crowdsourcing.other

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.datasource.CommonData
import com.eltaza.crowdsourcing.datasource.TaskDataManager
import com.eltaza.crowdsourcing.taskRecord.CompanyRecordActivity
import com.blankj.utilcode.util.ImageUtils

import java.io.File

import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * A type of 1 shows state and floor text, 0 hides those views, and any other value only logs an
 * error. itemList must be mutable at runtime for deletion to work.
 */
class RecyclerAdapterCP(val itemList: List<CommonData>, private val type: Int = 1) :

    RecyclerView.Adapter<RecyclerAdapterCP.MyViewHolder>() {

    private val TAG = "mao"

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.pic_list_item_cp, parent, false)

        return MyViewHolder(view)

    }

    override fun getItemCount() = itemList.size


    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        if (itemList.isNotEmpty()) {

            holder.pic_item.setImageBitmap(ImageUtils.getBitmap(File(itemList[position].url_str)))

            // An empty url_str1 means no second picture, so pic_item1 is cleared.
            if(itemList[position].url_str1!=""){

                holder.pic_item1.setImageBitmap(ImageUtils.getBitmap(File(itemList[position].url_str1)))

                Log.i(TAG, "2222-3333")

                Log.i(TAG, "2222-${itemList[position].url_str1}")

            } else {
                holder.pic_item1.setImageBitmap(null)
            }

            holder.title.text = "共 ${itemList[position].int_data} 张"
            // Remarks longer than five characters are cut, so "abcdefg" shows as "abcde..", and
            // shorter ones still get the two dots, so "abc" shows as "abc..".
            if (itemList[position].content1.length > 5) {
                holder.desc_text.text = "备注：${itemList[position].content1.substring(0, 5)}.."
            } else {
                holder.desc_text.text = "备注：${itemList[position].content1}.."
            }
            when (type) {
                1 -> {
                    holder.state_text.text = itemList[position].content2
                    holder.floor_nm.text = "第 ${itemList[position].floor_num} 层 - ${itemList[position].len}"

                    Log.i(TAG, "2222-${itemList[position].url_str1}")

                }
                // These views are hidden and never made visible again, which holds because type is
                // the same for every row of this adapter.
                0 -> {
                    holder.state_text.visibility = View.GONE
                    holder.floor_nm.visibility = View.GONE
                }
                else -> {
                    Log.e(TAG, "参数传递错误")
                }
            }

        } else {
            holder.pic_item.setImageBitmap(null)

        }

        // Listeners are set again on every bind, so a recycled holder drops the listeners of the
        // row it showed before.
        holder.itemView.setOnClickListener {
            // 以点击时的实际位置为准
            val position = holder.adapterPosition
            if (position == RecyclerView.NO_POSITION) {
                return@setOnClickListener
            }
            // The key joins three parts with dashes: the part of id1 before its first dash, then
            // id3, then len. For id1 "A-1", id3 "B" and len 2 it is "A-B-2".
            CompanyRecordActivity.start(
                holder.itemView.context,
                "${itemList[position].id1.split('-')[0]}-${itemList[position].id3}-${itemList[position].len}"
            )
        }
        holder.del_pic.setOnClickListener {
            // 以点击时的实际位置为准
            val position = holder.adapterPosition
            if (position == RecyclerView.NO_POSITION) {
                return@setOnClickListener
            }
            // The row is kept, because earlier deletions may move it before this one completes.
            val item = itemList[position]
            // delLines runs on an IO thread, and any exception it throws becomes false, so onNext
            // receives false instead of onError being called.
            Observable.just(1).subscribeOn(Schedulers.io()).map {
                return@map try {
                    TaskDataManager.getInstance()
                        .delLines(item.id1, item.len.toString())
                    true
                } catch (e: Exception) {
                    false
                }
            }.observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Subscriber<Boolean>() {
                    override fun onNext(rs: Boolean) {
                        if (rs) {
                            // On success, the row leaves both the backing list and the adapter at
                            // the position it has now, unless it already left.
                            val at = itemList.indexOf(item)
                            if (at >= 0) {
                                (itemList as MutableList<CommonData>).removeAt(at)
                                notifyItemRemoved(at)
                            }
                        } else {
                            Toast.makeText(holder.pic_item.context, "删除失败，请重试", Toast.LENGTH_SHORT)
                                .show()
                        }
                    }

                    override fun onCompleted() {
                    }

                    // Reached only for failures outside delLines, because its own exceptions are
                    // already turned into false.
                    override fun onError(e: Throwable) {
                        Toast.makeText(holder.pic_item.context, "删除失败，请重试", Toast.LENGTH_SHORT)
                            .show()
                    }
                })
        }
    }


    /**
     * Looks up each child view once per inflated card, so binding reuses these references instead
     * of searching the layout again.
     */
    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val title: TextView = itemView.findViewById(R.id.pic_num)

        val desc_text: TextView = itemView.findViewById(R.id.desc_pic)

        val state_text: TextView = itemView.findViewById(R.id.state_pic)

        val pic_item: ImageView = itemView.findViewById(R.id.pic_part_1)
        val pic_item1: ImageView = itemView.findViewById(R.id.pic_part_2)

        val del_pic: ImageView = itemView.findViewById(R.id.close_pic)
        val floor_nm: TextView = itemView.findViewById(R.id.floor_num)
    }

}
