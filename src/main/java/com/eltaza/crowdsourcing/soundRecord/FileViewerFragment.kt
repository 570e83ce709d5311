/*
 * Lists recorded sounds and uploads one when tapped. The list reloads from
 * RecordFragment.loadSounds when the view is created and when the database listener reports a new
 * or renamed entry. sounds keeps the adapter's order, so a tapped position maps to its recording.
 * Uploads carry the task id from the host activity's intent and end in a toast.
 */
package com.eltaza.crowdsourcing.soundRecord

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.datasource.SoundData
import com.eltaza.crowdsourcing.http.api.UpdateWavApi
import com.eltaza.crowdsourcing.http.model.HttpData
import com.eltaza.crowdsourcing.other.Constants
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnUpdateListener
import com.hjq.toast.ToastUtils
import java.io.File

/**
 * 录制列表：列出已录的音频，点一条上传
 */
class FileViewerFragment : Fragment(), OnDatabaseChangedListener {

    companion object {
        @JvmStatic
        fun newInstance(position: Int): Fragment {
            return FileViewerFragment()
        }
    }

    private var sounds: List<SoundData> = listOf()
    private var listView: ListView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.sound_file_viewer, container, false)
        listView = view.findViewById(R.id.sound_list)
        listView!!.emptyView = view.findViewById(R.id.sound_empty)
        listView!!.setOnItemClickListener { _, _, position, _ -> upload(sounds[position]) }
        onNewDatabaseEntryAdded()
        return view
    }

    override fun onNewDatabaseEntryAdded() {
        sounds = RecordFragment.loadSounds()
        // If the view isn't created yet, listView is null and the safe-call assignment skips its
        // right side, so only sounds is refreshed.
        listView?.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1,
            sounds.map { "${it.recordingName}  ${it.length}秒  ${it.loc}" })
    }

    override fun onDatabaseEntryRenamed() {
        onNewDatabaseEntryAdded()
    }

    private fun upload(sound: SoundData) {
        // filePath must be set, or the !! throws.
        val file = File(sound.filePath!!)
        val api = UpdateWavApi().setWavFile(file)
        api.setMimeType("audio/mp4")
        // A missing task id is sent as an empty string.
        api.setTaskID(requireActivity().intent.getStringExtra(Constants.INTENT_TASK_ID) ?: "")
        api.setGroupID("0")
        // For "rec_1.mp4" this sends name "rec_1" and type "mp4".
        api.setFileName(file.nameWithoutExtension)
        api.setFileType(file.extension)
        ToastUtils.show("上传中…")
        // 此接口的 data 是地址列表（同 UpdateImageApi）
        EasyHttp.post(this).api(api).request(object : OnUpdateListener<HttpData<List<String>>> {
            override fun onProgress(progress: Int) {}

            override fun onSucceed(result: HttpData<List<String>>?) {
                // Success requires a non-empty address list. Otherwise the toast shows the
                // response code, or null when there is no result.
                ToastUtils.show(if (result?.data.isNullOrEmpty()) "上传失败：${result?.code}" else "上传成功")
            }

            override fun onFail(e: Exception?) {
                ToastUtils.show("上传失败：$e")
            }
        })
    }
}
