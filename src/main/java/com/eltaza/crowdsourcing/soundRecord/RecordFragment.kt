/*
 * Records microphone audio into an m4a file under the app's external files folder and appends a
 * SoundData entry to a JSON list kept in MMKV. The one button toggles, with a null recorder
 * meaning idle: the first tap starts recording, and the next tap stops it, saves the entry and
 * notifies sibling fragments that implement OnDatabaseChangedListener. stopRecording relies on the
 * recorder, file and startTime that startRecording set. loadSounds reads the same list that
 * stopRecording rewrites.
 */
package com.eltaza.crowdsourcing.soundRecord

import android.media.MediaRecorder
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.datasource.SoundData
import com.eltaza.crowdsourcing.map.LocationManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 语音录制：用麦克风录一段音频，保存文件并记下一条 SoundData
 */
class RecordFragment : Fragment() {

    companion object {
        /**
         * MMKV key under which the whole recording list is stored as one JSON array.
         */
        private const val KEY_SOUNDS = "SOUND_DATA"

        @JvmStatic
        fun newInstance(position: Int): Fragment {
            return RecordFragment()
        }

        // 录音记录以 JSON 列表存于 MMKV
        fun loadSounds(): MutableList<SoundData> {
            // A missing key reads as "[]", so the first load gives an empty mutable list instead
            // of null.
            val json = MMKV.defaultMMKV().decodeString(KEY_SOUNDS) ?: "[]"
            return Gson().fromJson(json, object : TypeToken<MutableList<SoundData>>() {}.type)
        }
    }

    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startTime = 0L

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.sound_record_fragment, container, false)
        val state = view.findViewById<TextView>(R.id.sound_state)
        val button = view.findViewById<Button>(R.id.sound_record_btn)
        button.setOnClickListener {
            if (recorder == null) {
                startRecording()
                state.text = "录音中…"
                button.text = "停止录音"
            } else {
                stopRecording()
                // file was set by startRecording on the earlier tap, so it is non-null here.
                state.text = "已保存：${file!!.name}"
                button.text = "开始录音"
            }
        }
        return view
    }

    private fun startRecording() {
        // startTime names the file and later supplies the entry's timestamp, its title and its
        // duration.
        startTime = System.currentTimeMillis()
        val dir = File(requireContext().getExternalFilesDir(null), "sound")
        dir.mkdirs()
        file = File(dir, "${startTime}.m4a")
        // MediaRecorder needs this order: source, output format, encoder, output file, then
        // prepare and start. Calling these out of order throws IllegalStateException.
        recorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(file!!.absolutePath)
            prepare()
            start()
        }
    }

    private fun stopRecording() {
        // Clearing recorder after release returns the button to idle, so the next tap starts a new
        // file.
        recorder!!.stop()
        recorder!!.release()
        recorder = null
        // When no fix has arrived yet, loc is null and the entry is saved with an empty location
        // string.
        val loc = LocationManager.instance.mapLocation
        val sounds = loadSounds()
        // Duration is whole seconds and truncated. For example, a recording of 2,900 ms is stored
        // as 2.
        sounds.add(
            SoundData(
                "录音 " + SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(startTime)),
                file!!.absolutePath,
                ((System.currentTimeMillis() - startTime) / 1000).toInt(),
                startTime,
                if (loc == null) "" else "${loc.latitude},${loc.longitude}",
                null
            )
        )
        // This is a read-modify-write of the whole list: the stored JSON is replaced by the loaded
        // list plus the new entry.
        MMKV.defaultMMKV().encode(KEY_SOUNDS, Gson().toJson(sounds))
        // Only fragments in the same parent manager that implement the listener are told about the
        // new entry.
        parentFragmentManager.fragments.filterIsInstance<OnDatabaseChangedListener>().forEach { it.onNewDatabaseEntryAdded() }
    }

    override fun onDestroy() {
        // A recording still running at destroy is released here, and no SoundData is saved for it.
        recorder?.release()
        recorder = null
        super.onDestroy()
    }
}
