/*
 * Validates a block-program JSON tree and collects the channel names it refers to. checkProgram
 * walks every top-level block under program.blocks.blocks with the recursive visit, which shares
 * one block counter, one max-depth tracker and one error list across the whole walk. Each block's
 * type picks its field checks, and then its inputs and its next chain are visited.
 * collectParticipatingChannels runs the parallel scan walk and adds each non-empty CHANNEL field
 * of the channel block types to a set. Both walks turn missing or malformed nodes into empty
 * objects and stop there.
 */
package com.talvifen.hub.core.automation

import kotlin.math.abs
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Pure workspace logic for the block-program workspace: program checks and channel collection.
 */
object Automation {

    // ---- Check (depth ≤12, body ≤2MB, durations/timeouts/repeats/consts) ----
    fun checkProgram(program: JsonObject): CheckResult {
        val errors = mutableListOf<String>()
        // IntRef holders let every recursive visit call update the same count and maximum depth
        // without returning values.
        val count = IntRef()
        val maxDepth = IntRef()
        val blocks = (program["blocks"] as? JsonObject)?.get("blocks") as? JsonArray
        // Non-object entries become empty objects, which visit skips without counting them, so a
        // program made only of such entries fails the one-instruction check.
        for (e in blocks ?: JsonArray(emptyList())) visit(count, maxDepth, errors, e as? JsonObject ?: JsonObject(emptyMap()), 0)
        if (count.value == 0) errors.add("流程至少需要 1 条指令")
        // Top-level blocks sit at depth 0 and each statement body adds one, so twelve nested DO
        // bodies pass and a thirteenth fails.
        if (maxDepth.value > 12) errors.add("嵌套层级须 ≤ 12 层")
        // Size is measured on the serialized JSON as UTF-8 bytes, against 2 * 1024 * 1024 =
        // 2,097,152.
        val bytes = program.toString().toByteArray().size
        if (bytes > 2 * 1024 * 1024) errors.add("流程体积须 ≤ 2MB")
        // Valid only when no error was added; the block count is returned either way.
        return CheckResult(errors.isEmpty(), errors, count.value)
    }

    private class IntRef { @JvmField var value: Int = 0 }

    /** Statement-body inputs, which add one nesting level. */
    private fun isBodyInput(name: String) = name == "ELSE" || name.startsWith("DO")

    /** connection → block → shadow. */
    private fun childBlock(inputEntry: JsonObject): JsonObject =
        (inputEntry["block"] as? JsonObject) ?: ((inputEntry["shadow"] as? JsonObject) ?: JsonObject(emptyMap()))

    private fun visit(count: IntRef, maxDepth: IntRef, errors: MutableList<String>, block: JsonObject, depth: Int) {
        // Empty objects stand for absent children, so they end the branch and are not counted.
        if (block.isEmpty()) return
        count.value++
        if (depth > maxDepth.value) maxDepth.value = depth
        // A missing type reads as an empty string and matches no check, but its inputs and next
        // chain are still visited.
        val type = (block["type"] as? JsonPrimitive)?.contentOrNull ?: ""
        val fields = block["fields"] as? JsonObject ?: JsonObject(emptyMap())

        when (type) {
            "hub_power", "hub_sensor" ->
                if (stringField(fields, "CHANNEL").isEmpty()) errors.add("$type 未选择通道")
            "math_number" ->
                if (abs(numberField(fields, "NUM")) > 1e12) errors.add("常量绝对值须 ≤ 10^12")
            "hub_wait_usb" -> {
                // A missing or non-numeric TIMEOUT reads as 0.0 and so fails the 1 to 86,400
                // second range.
                val timeout = numberField(fields, "TIMEOUT")
                if (timeout < 1.0 || timeout > 86_400.0) errors.add("等待 USB 超时须在 1s–24h 之间")
                if (stringField(fields, "CHANNEL").isEmpty()) errors.add("等待 USB 未选择通道")
                validateUsbMatch(fields, errors)
            }
            "hub_wait_until" -> {
                val timeout = numberField(fields, "TIMEOUT")
                if (timeout < 1.0 || timeout > 86_400.0) errors.add("条件成立后继续的超时须在 1s–24h 之间")
                val condition = (block["inputs"] as? JsonObject)?.get("CONDITION") as? JsonObject
                // The condition counts as present when its input holds either a block or a shadow.
                if (condition == null || childBlock(condition).isEmpty()) errors.add("条件成立后继续缺少条件积木")
            }
            "hub_wait" -> {
                val s = numberField(fields, "SECONDS")
                if (s < 0.01 || s > 86_400.0) errors.add("等待时长须在 0.01s–24h 之间")
            }
            "controls_repeat_ext" -> {
                // A shadow number stands in for TIMES when no block is connected.
                val timesBlock = ((block["inputs"] as? JsonObject)?.get("TIMES") as? JsonObject)?.let { childBlock(it) } ?: JsonObject(emptyMap())
                if (timesBlock.isEmpty()) errors.add("重复次数未填写（请接入数字积木，1–10000）")
                else {
                    val tType = (timesBlock["type"] as? JsonPrimitive)?.contentOrNull
                    if (tType != "math_number") errors.add("重复次数须为常量 1–10000")
                    else {
                        // A non-numeric NUM reads as 0.0 and fails the range, as does 10000.5.
                        val n = ((timesBlock["fields"] as? JsonObject)?.get("NUM") as? JsonPrimitive)?.doubleOrNull ?: 0.0
                        if (n < 1 || n > 10_000) errors.add("重复次数须在 1–10000")
                    }
                }
            }
            "hub_repeat_forever" -> {
                val inner = ((block["inputs"] as? JsonObject)?.get("DO") as? JsonObject)?.let { childBlock(it) } ?: JsonObject(emptyMap())
                if (inner.isEmpty()) errors.add("无限重复内部至少需要一条指令")
                val nextBlock = (block["next"] as? JsonObject)?.get("block") as? JsonObject
                // Only a connected next block is rejected; a next entry holding just a shadow
                // passes.
                if (nextBlock != null && nextBlock.isNotEmpty()) errors.add("无限重复之后的积木不可达")
            }
            "hub_usb_match" -> {
                if (stringField(fields, "CHANNEL").isEmpty()) errors.add("USB 已枚举未选择通道")
                validateUsbMatch(fields, errors)
            }
            "hub_channel_state" -> if (stringField(fields, "CHANNEL").isEmpty()) errors.add("通道状态未选择通道")
        }

        (block["inputs"] as? JsonObject ?: JsonObject(emptyMap())).entries.forEach { (name, entry) ->
            val inputBlock = childBlock(entry as? JsonObject ?: return@forEach)
            // Only ELSE and DO-prefixed inputs deepen nesting, so a condition block at depth 2
            // stays at 2, while its DO body goes to 3.
            val bodyDepth = if (isBodyInput(name)) 1 else 0
            visit(count, maxDepth, errors, inputBlock, depth + bodyDepth)
        }
        val next = ((block["next"] as? JsonObject)?.get("block")) as? JsonObject
        // Chained statements stay at the same depth as the block before them, and a shadow in next
        // is not followed.
        if (next != null) visit(count, maxDepth, errors, next, depth)
    }

    /**
     * Missing or non-numeric values give 0.0, so range checks reject absent fields.
     */
    private fun numberField(block: JsonObject, key: String): Double =
        (block[key] as? JsonPrimitive)?.doubleOrNull ?: 0.0

    private fun intField(block: JsonObject, key: String): Int =
        (block[key] as? JsonPrimitive)?.intOrNull ?: 0

    /**
     * Missing keys, non-primitives and JSON null all give an empty string, which the callers treat
     * as unselected.
     */
    private fun stringField(block: JsonObject, key: String): String =
        (block[key] as? JsonPrimitive)?.contentOrNull ?: ""

    // ---- Channels referenced by the program's channel blocks ----
    fun collectParticipatingChannels(program: JsonObject): Set<String> {
        val out = mutableSetOf<String>()
        val blocks = (program["blocks"] as? JsonObject)?.get("blocks") as? JsonArray
        // Empty fallbacks mirror checkProgram, so both walks accept the same malformed shapes.
        for (e in blocks ?: JsonArray(emptyList())) scan(out, e as? JsonObject ?: JsonObject(emptyMap()))
        return out
    }

    private fun scan(out: MutableSet<String>, block: JsonObject) {
        if (block.isEmpty()) return
        val type = (block["type"] as? JsonPrimitive)?.contentOrNull ?: ""
        when (type) {
            "hub_power", "hub_wait_usb", "hub_wait_until", "hub_sensor", "hub_usb_match", "hub_channel_state" -> {
                // Blank channel names are skipped, and the set drops duplicates across blocks.
                val ch = ((block["fields"] as? JsonObject)?.get("CHANNEL") as? JsonPrimitive)?.contentOrNull ?: ""
                if (ch.isNotEmpty()) out.add(ch)
            }
        }
        (block["inputs"] as? JsonObject ?: JsonObject(emptyMap())).values.forEach { entry ->
            scan(out, ((entry as? JsonObject ?: return@forEach)["block"] as? JsonObject) ?: (entry["shadow"] as? JsonObject ?: JsonObject(emptyMap())))
        }
        val next = ((block["next"] as? JsonObject)?.get("block")) as? JsonObject
        // Missing next becomes an empty object, which ends the recursion at the guard above.
        scan(out, next ?: JsonObject(emptyMap()))
    }
}
