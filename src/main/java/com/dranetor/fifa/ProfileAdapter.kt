/*
 * Adapts proxy profiles with ping delays for a RecyclerView. Each new list is pinged through
 * NetUtils, and each result is written into its DelayProfile before that row is redrawn. A row
 * counts as selected when its profile id equals DataStore.profileId and the hosting MainActivity
 * is not in free mode. Tapping a row switches the core profile, refreshes the old and new rows,
 * notifies the OnChangeLineListener and posts a ProfileChooseStatusChangeEvent.
 */
package com.dranetor.fifa

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View

import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.dranetor.fifa.databinding.ItemProfileBinding
import com.dranetor.fifa.event.PingChangeEvent
import com.dranetor.fifa.event.ProfileChooseStatusChangeEvent
import com.dranetor.fifa.intefaces.OnChangeLineListener
import com.dranetor.fifa.utils.NetUtils
import com.kyle.baserecyclerview.BaseAdapter
import com.kyle.shadowsocks.core.Core
import com.kyle.shadowsocks.core.database.ProfileManager
import com.kyle.shadowsocks.core.preference.DataStore

import org.greenrobot.eventbus.EventBus

class ProfileAdapter(var listener: OnChangeLineListener) :
    BaseAdapter<DelayProfile, ItemProfileBinding>(R.layout.item_profile) {

    /**
     * Returns true only if some item's profile id matches DataStore.profileId. An empty list gives
     * false.
     */
    fun hasChoose(): Boolean {
        if (data.isEmpty()) {
            return false
        }
        data.forEach {
            if (it.profile?.id == DataStore.profileId) {
                return true
            }
        }
        return false
    }
    /**
     * Drops entries at -1 and returns the smallest remaining delay, or null if none remain. For
     * example, delays -1, 80 and 40 yield the 40 ms item.
     */
    val fastestDelayProfile: DelayProfile? get() {
        var delays= ArrayList<DelayProfile>()
        data.forEach{
            if(it.delay!=-1L){
                delays.add(it)
            }
        }
        val sortedDelays= delays.sortedBy {
            it.delay
        }
        return sortedDelays.getOrNull(0)
    }
    /**
     * Uses the same match as hasChoose but returns the first matching item, or null.
     */
    fun getCurChoose():DelayProfile?{
        data.forEach {
            if (it.profile?.id == DataStore.profileId) {
                return it
            }
        }
        return null
    }

    /**
     * Pings start for each new list; callbacks write back by position, and those for a list that has
     * since been replaced are dropped.
     */
    override fun setNewInstance(list: MutableList<DelayProfile>?) {
        super.setNewInstance(list)
        Log.e("MainActivity",list?.map {
            it.profile?.id
        }?.joinToString(",").toString())
        NetUtils.ping(list, object : NetUtils.OnPingListener {
            override fun success(position: Int, ms: Long) {
                // This is an identity check, not an equality check, so a new list with equal
                // contents still drops these results.
                if (data !== list) return
                data[position].delay = ms
                notifyItemChanged(position)
            }

            override fun fail(position: Int, e: Throwable?) {
                if (data !== list) return
                data[position].delay = -1
                notifyItemChanged(position)
            }

        })
    }

    override fun convert(binding:ItemProfileBinding, position: Int, item: DelayProfile) {
        // The cast requires this adapter to be shown inside MainActivity; any other context throws
        // ClassCastException on bind.
        var baseActivity = getContext() as MainActivity

        binding.tvDelay.setTextColor(getDelayColor(context, item.delay))
        binding.tvDelay.text = getDelayStr(item.delay)
        binding.tvProfile.text =
            if (TextUtils.isEmpty(item.profile?.name)) "${item.profile?.host}:${item.profile?.remotePort}" else item.profile?.name
        // Binding the selected row also posts its delay, so every ping result or redraw of that
        // row republishes it as a PingChangeEvent.
        if (DataStore.profileId == item.profile?.id && !baseActivity.isInFreeMode) {
            EventBus.getDefault().post(PingChangeEvent(item.delay))
            binding.imgSelect.visibility = View.VISIBLE
            binding.rlRoot.delegate.backgroundColor= ContextCompat.getColor(context,R.color.line_choose_bg_color)
            binding.rlRoot.delegate.strokeWidth=1
        } else {
            binding.imgSelect.visibility = View.INVISIBLE
            binding.rlRoot.delegate.setBackgroundColor(Color.TRANSPARENT)
            binding.rlRoot.delegate.setStrokeWidth(0)
        }
        // Clearing free mode before selecting lets the selected-row check above pass on the next
        // bind.
        binding.getRoot().setOnClickListener {
                baseActivity.isInFreeMode = false
                onChooseProfile(position)
                baseActivity.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(
                    Gravity.RIGHT
                )
        }


    }

    fun onChooseProfile(position: Int) {
        val oldId = DataStore.profileId
        val newId = data[position].profile?.id

        if (newId != null) {
            // A null id skips the switch, but the row refreshes, the listener call and the event
            // still happen.
            Core.switchProfile(newId)
        }

        // Finds the old row by its index in ProfileManager.getAllProfiles(). That index matches an
        // adapter position only when data holds those profiles in the same order. An index of -1
        // skips the refresh.
        val oldPosition = (ProfileManager.getAllProfiles() ?: emptyList()).indexOfFirst { it.id == oldId }
        if (oldPosition >= 0) {
            notifyItemChanged(oldPosition)
        }
        notifyItemChanged(position)
        listener.onChangeLine()
        EventBus.getDefault().post(ProfileChooseStatusChangeEvent(getData()[position]))
    }

    companion object {
        fun getDelayStr(delay: Long?): String {
            // -1 shows as 超时 and -2 as an empty string. Any other value gets an ms suffix, for
            // example 120ms.
            return if (delay == -1L) "超时" else if (delay == -2L) "" else "${delay}ms"
        }

        fun getDelayColor(context: Context, delay: Long): Int {
            var color = Color.parseColor("#FF3131")

            if (delay == -1L) {
                color = Color.parseColor("#FF3131")
            } else if (delay in 100..999) {
                color = Color.parseColor("#FF8C22")
            } else if (delay in 0..99) {
                color = ContextCompat.getColor(context, R.color.colorPrimary)
            } else {
                color = Color.parseColor("#FF3131")
            }
            return color
        }
    }
}
