/*
 * Stores teleprompter scripts as one JSON array string in a private SharedPreferences file, with
 * the selected script id kept under a separate key. list() parses that array and sorts it newest
 * first. save and setFavorite each read the whole list, rebuild it and pass it to write(), which
 * serializes every entry and commits synchronously. save also marks the saved script as selected;
 * setFavorite leaves the selection as it was.
 */
package com.evneza.teleprompter

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class ScriptLibrary(context: Context, name: String = "script-library") {
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun list(): List<SavedScript> {
        // With no stored array the result is an empty list; malformed JSON or a missing id, text
        // or updated field makes org.json throw.
        val raw = prefs.getString("scripts", null) ?: return emptyList()
        val jsonArray = JSONArray(raw)
        return (0 until jsonArray.length()).map { index ->
            jsonArray.getJSONObject(index).let {
                SavedScript(it.getString("id"), it.getString("text"), it.getLong("updated"), it.optBoolean("favorite", false))
            }
        }.sortedByDescending { it.updated }
    }

    fun selected(): SavedScript? {
        val scripts = list()
        // Falls back to the most recently updated script when no id is selected or the selected id
        // is gone; the result is null only when the library is empty.
        return scripts.firstOrNull { it.id == prefs.getString("selected", null) } ?: scripts.firstOrNull()
    }

    fun select(id: String) { prefs.edit().putString("selected", id).apply() }
    fun save(id: String?, text: String): SavedScript {
        // Blank text throws IllegalArgumentException before anything is read or written.
        require(text.isNotBlank())
        val scripts = list()
        val saved = SavedScript(
            id ?: UUID.randomUUID().toString(),
            text,
            System.currentTimeMillis(),
            id != null && scripts.firstOrNull { it.id == id }?.favorite == true,
        )
        // Dropping the old entry first means an id appears only once; order does not matter here
        // because list() re-sorts on read.
        val kept = scripts.filterNot { it.id == saved.id }
        return write(kept + saved, saved)
    }

    fun setFavorite(id: String, favorite: Boolean): SavedScript? {
        val scripts = list()
        val updated = scripts.firstOrNull { it.id == id }?.copy(favorite = favorite) ?: return null
        // selectSaved = false so toggling a favorite never moves the selection.
        write(scripts.map { if (it.id == id) updated else it }.sortedByDescending { it.updated }, updated, selectSaved = false)
        return updated
    }

    private fun write(entries: List<SavedScript>, saved: SavedScript, selectSaved: Boolean = true): SavedScript {
        val array = JSONArray()
        entries.forEach { script ->
            array.put(
                JSONObject()
                    .put("id", script.id)
                    .put("text", script.text)
                    .put("updated", script.updated)
                    .put("favorite", script.favorite),
            )
        }
        val editor = prefs.edit().putString("scripts", array.toString())
        if (selectSaved) {
            editor.putString("selected", saved.id)
        }
        // commit() writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException carrying the user-facing message.
        check(editor.commit()) {
            "文稿保存失败，请重试"
        }
        return saved
    }
}
