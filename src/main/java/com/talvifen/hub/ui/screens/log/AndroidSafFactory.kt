/*
 * Creates a new CSV document under a Storage Access Framework folder and returns a buffered writer
 * for it, after probing the folder for a free file name. Any exception thrown while resolving the
 * folder, creating the file or opening the stream is caught by runCatching, and the method returns
 * null.
 */
package com.talvifen.hub.ui.screens.log

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile

/**
 * SAF factory backed by `DocumentFile.fromTreeUri`. Files are created directly
 * under the selected folder. Collisions are resolved by suffixing `_N` before `.csv`.
 */
class AndroidSafFactory(private val context: Context) : LogSafFactory {

    override fun open(treeUri: String, fileName: String): LogSafSession? = runCatching {
        val tree = DocumentFile.fromTreeUri(context, Uri.parse(treeUri)) ?: return null

        val base = fileName.removeSuffix(".csv")
        var candidate: DocumentFile? = tree.findFile(fileName)?.takeIf { it.isFile }
        var n = 1
        var finalName = fileName
        // Only regular files count as taken. With report.csv and report_1.csv present, the loop
        // checks report_1.csv and then report_2.csv, which it picks.
        while (candidate != null) {
            finalName = "${base}_$n.csv"
            candidate = tree.findFile(finalName)?.takeIf { it.isFile }
            n += 1
        }

        val file = tree.createFile("text/csv", finalName) ?: return null
        // The "wt" mode truncates any existing content before writing.
        val writer = context.contentResolver.openOutputStream(file.uri, "wt")
            ?.bufferedWriter() ?: return null

        LogSafSession(
            writer = writer,
            label = file.uri.toString(),
            displayName = tree.name ?: fileName,
        )
    }.getOrNull()

    override fun displayName(treeUri: String): String =
        runCatching { DocumentFile.fromTreeUri(context, Uri.parse(treeUri))?.name }
            .getOrNull() ?: treeUri
}
