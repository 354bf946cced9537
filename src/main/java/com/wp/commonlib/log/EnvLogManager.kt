/*
 * Keeps one timestamped log file, envLog.log, in the app's files directory: init empties it and
 * closes streams, and addLog lazily opens a shared appending writer.
 */
package com.wp.commonlib.log

import android.content.Context
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date

object EnvLogManager {


    /**
     * Set only by init; fos and bw stay null until the next addLog.
     */
    var file: File? = null
    var fos: FileOutputStream? = null
    var bw: BufferedWriter? = null

    /**
     * 初始化环境日志文件 envLog.log：删除旧文件、关闭已打开的流，然后重新创建空文件。
     */
    fun init(context: Context) {
        file = File(context.filesDir.path + File.separator + "envLog.log")
        file?.delete()
        close()
        if (!file!!.exists()) {
            file?.createNewFile()
        }
    }

    /**
     * 将带时间戳的日志追加写入 envLog.log 文件
     */
    fun addLog(log: String) {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val d = Date()
        val date = sdf.format(d)

        // Needs init to have set file first; after close, the next call reopens in append mode.
        if (fos == null) {
            fos = FileOutputStream(file, true)
            bw = BufferedWriter(OutputStreamWriter(fos))
        }
        bw?.write("$date:$log")
        bw?.newLine()
        // Flushing each line puts entries on disk without waiting for close.
        bw?.flush()
    }

    fun clearAndClose(context: Context) {
        init(context)
    }

    @Throws(IOException::class)
    fun close() {
        fos?.close()
        bw?.close()
        fos = null
        bw = null
    }


}
