/*
 * Reads and writes JsonObject files with a pretty-printing Json. Any exception becomes a false or
 * null result.
 */
package com.talvifen.hub.core

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * 轻量持久化：以 [JsonObject] 读写文件，失败时吞掉异常。
 */
object Persistence {
    private val json = Json { prettyPrint = true }

    fun saveJson(filePath: String, obj: JsonObject): Boolean = try {
        // Parent directories are created first. If that fails, writeText throws and false is
        // returned.
        val f = File(filePath); f.parentFile?.mkdirs()
        f.writeText(json.encodeToString(JsonObject.serializer(), obj))
        true
    } catch (e: Exception) { false }

    /** 读回本地持久化的 JSON 对象，失败返回 null。 */
    fun loadJson(filePath: String): JsonObject? = try {
        json.decodeFromString(JsonObject.serializer(), File(filePath).readText())
    } catch (e: Exception) { null }
}
