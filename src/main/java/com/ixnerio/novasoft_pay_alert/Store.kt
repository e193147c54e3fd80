package com.ixnerio.novasoft_pay_alert

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Settings (link key, mode) and the items, kept in one SharedPreferences file.
 * Every call holds the same lock, so the main thread, the send worker and Intake can share it.
 */
object Store {
    private fun prefs(c: Context) = c.getSharedPreferences("payalert", Context.MODE_PRIVATE)

    /** "auto", "ask", or anything else for off. */
    @Synchronized fun mode(c: Context): String = prefs(c).getString("mode", "auto")!!
    @Synchronized fun setMode(c: Context, mode: String) { prefs(c).edit().putString("mode", mode).commit() }
    @Synchronized fun key(c: Context): String = prefs(c).getString("key", "")!!
    @Synchronized fun setKey(c: Context, key: String) { prefs(c).edit().putString("key", key).commit() }

    fun newId(): String = UUID.randomUUID().toString()

    /** All items, newest first. */
    @Synchronized fun all(c: Context): List<JSONObject> {
        val a = JSONArray(prefs(c).getString("items", "[]"))
        return (0 until a.length()).map { a.getJSONObject(it) }
    }

    private fun save(c: Context, items: List<JSONObject>) {
        prefs(c).edit().putString("items", JSONArray(items).toString()).commit()
    }

    @Synchronized fun add(c: Context, item: JSONObject) = save(c, listOf(item) + all(c))

    @Synchronized fun get(c: Context, id: String): JSONObject? = all(c).find { it.optString("id") == id }

    /** Runs [block] on the stored item; true only when the item exists and the block changed it. */
    @Synchronized fun update(c: Context, id: String, block: (JSONObject) -> Unit): Boolean {
        val items = all(c)
        val item = items.find { it.optString("id") == id } ?: return false
        val before = item.toString()
        block(item)
        if (item.toString() == before) return false
        save(c, items)
        return true
    }

    @Synchronized fun remove(c: Context, id: String) = save(c, all(c).filter { it.optString("id") != id })
}
