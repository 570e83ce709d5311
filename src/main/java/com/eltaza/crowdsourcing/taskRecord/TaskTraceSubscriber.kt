/*
 * Redraws the recorded trace on the activity's AMap from a list of TaskData records. Each emission
 * builds four multipoint overlays, each with its own drawable and a centred anchor. It removes the
 * overlays the activity held before and stores the new ones in their place. It then sorts each
 * record into exactly one overlay by its error, image and upload flags, and sets the items. A null
 * list changes nothing.
 */
package com.eltaza.crowdsourcing.taskRecord

import com.amap.api.maps.AMap
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MultiPointItem
import com.amap.api.maps.model.MultiPointOverlayOptions
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.datasource.TaskData
import rx.Subscriber

class TaskTraceSubscriber(private val activity: RecordActivity) : Subscriber<MutableList<TaskData>>() {

    override fun onError(e: Throwable?) {
        e?.printStackTrace()
    }

    override fun onNext(t: MutableList<TaskData>?) {
        if (t != null) {
            val optionsTrack = MultiPointOverlayOptions()
            val optionsPic = MultiPointOverlayOptions()

            val optionsWrong = MultiPointOverlayOptions()
            val optionsPicWaitUpload = MultiPointOverlayOptions()

            val drawAblePoint: BitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.dot)
            val drawAblePic: BitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.finishs)
            val drawAbleWrong: BitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.wrong1)
            val drawAblePicWaitUpload: BitmapDescriptor =
                BitmapDescriptorFactory.fromResource(R.drawable.iconsimage40)

            optionsTrack.icon(drawAblePoint)
            // An anchor of (0.5, 0.5) centres the icon on the coordinate rather than placing its
            // corner there.
            optionsTrack.anchor(0.5f, 0.5f)

            optionsPic.icon(drawAblePic)
            optionsPic.anchor(0.5f, 0.5f)

            optionsPicWaitUpload.icon(drawAblePicWaitUpload)
            optionsPicWaitUpload.anchor(0.5f, 0.5f)

            optionsWrong.icon(drawAbleWrong)
            optionsWrong.anchor(0.5f, 0.5f)

            // Removing before reassigning stops repeated emissions from stacking duplicate
            // overlays on the map.
            activity.multiPointOverlayTrack?.remove()
            activity.multiPointOverlayPic?.remove()
            activity.multiPointOverlayPicWaitUpload?.remove()
            activity.multiPointOverlayWrong?.remove()

            activity.multiPointOverlayTrack = activity.aMap.addMultiPointOverlay(optionsTrack)
            activity.multiPointOverlayPic = activity.aMap.addMultiPointOverlay(optionsPic)
            activity.multiPointOverlayPicWaitUpload = activity.aMap.addMultiPointOverlay(optionsPicWaitUpload)
            activity.multiPointOverlayWrong = activity.aMap.addMultiPointOverlay(optionsWrong)

            val itemsTrack = mutableListOf<MultiPointItem>()
            val itemsPic = mutableListOf<MultiPointItem>()
            val itemsWrong = mutableListOf<MultiPointItem>()
            val itemsPicWaitUpload = mutableListOf<MultiPointItem>()
            for(item in t){
                // LatLng takes latitude first, then longitude.
                val point = MultiPointItem(LatLng(item.lat, item.lon))
                // isError wins regardless of the other flags. A non-error record with an image
                // goes to Pic if uploaded and to PicWaitUpload if not. A non-error record without
                // an image falls to Track, for example hasImage=false, uploaded=true.
                when {
                    (!item.isError && item.hasImage && item.uploaded) ->
                        itemsPic.add(point)

                    (!item.isError && item.hasImage && !item.uploaded) ->
                        itemsPicWaitUpload.add(point)

                    (item.isError) ->
                        itemsWrong.add(point)

                    else ->
                        itemsTrack.add(point)
                }
            }

            activity.multiPointOverlayTrack?.setItems(itemsTrack)
            activity.multiPointOverlayPic?.setItems(itemsPic)
            activity.multiPointOverlayPicWaitUpload?.setItems(itemsPicWaitUpload)
            activity.multiPointOverlayWrong?.setItems(itemsWrong)

            // The listener returns false for every tapped point and does nothing else.
            val multiPointClickListener = AMap.OnMultiPointClickListener { item ->
                false
            }
            activity.aMap.setOnMultiPointClickListener(multiPointClickListener)

        }
    }

    override fun onCompleted() {

    }

}
