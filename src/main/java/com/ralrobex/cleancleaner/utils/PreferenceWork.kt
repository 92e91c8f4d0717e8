/*
 * Stores the boost and clean statuses as strings, each in its own preferences file named after its
 * key, opened through the App.instance context. Writes use commit, which writes synchronously, so
 * a get that follows a set on the same thread sees the new value.
 */
package com.ralrobex.cleancleaner.utils

import android.content.Context
import com.ralrobex.cleancleaner.App
import com.ralrobex.cleancleaner.Config

class PreferenceWork {

    companion object {
        fun setBoostOn(){
            val pref =  App.instance.getSharedPreferences(Config.BOOST_STATUS, Context.MODE_PRIVATE)
            // commit blocks the calling thread until the write finishes, and its success result is
            // ignored.
            pref.edit().putString(Config.BOOST_STATUS, Config.BOOST_STATUS_ON).commit()
        }

        fun setBoostOff(){
            val pref =  App.instance.getSharedPreferences(Config.BOOST_STATUS, Context.MODE_PRIVATE)
            pref.edit().putString(Config.BOOST_STATUS, Config.BOOST_STATUS_OFF).commit()
        }

        fun getBoostStatus(): String {
            val pref =  App.instance.getSharedPreferences(Config.BOOST_STATUS, Context.MODE_PRIVATE)
            // Returns an empty string when no status has been saved yet, because that is the
            // default passed to getString.
            return pref.getString(Config.BOOST_STATUS, "")!!
        }

        fun setCleanOn(){
            val pref =  App.instance.getSharedPreferences(Config.CLEAN_STATUS, Context.MODE_PRIVATE)
            pref.edit().putString(Config.CLEAN_STATUS, Config.CLEAN_STATUS_ON).commit()
        }

        fun setCleanOff(){
            val pref =  App.instance.getSharedPreferences(Config.CLEAN_STATUS, Context.MODE_PRIVATE)
            pref.edit().putString(Config.CLEAN_STATUS, Config.CLEAN_STATUS_OFF).commit()
        }

        fun getCleanStatus(): String {
            val pref =  App.instance.getSharedPreferences(Config.CLEAN_STATUS, Context.MODE_PRIVATE)
            // Returns an empty string until setCleanOn or setCleanOff has run at least once.
            return pref.getString(Config.CLEAN_STATUS, "")!!
        }

    }

}
