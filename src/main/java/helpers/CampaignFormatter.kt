package helpers

import com.ralvinia.smartcircle.remoteds.TheApp
import com.ralvinia.smartcircle.remoteds.activities.MediaPlayerActivity
import com.ralvinia.smartcircle.remoteds.data.CampaignMediaPreferences
import com.ralvinia.smartcircle.remoteds.data.CampaignPreferences
import com.ralvinia.smartcircle.remoteds.services.RDSStateMachineService
import registry.CampaignRegistry
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Schedule and detail texts for the campaign status list.
 */
class CampaignFormatter {

    /**
     * The campaign the player was last given, and of the active scheduled campaigns outside their
     * window the one whose next daily window starts soonest; null while no campaigns are stored.
     */
    fun getCampaignState(): CampaignState? {
        val campaigns = CampaignRegistry.getInstance().getCampaigns(TheApp.getContext()) ?: return null
        val all = campaigns.values.filterIsInstance<CampaignPreferences>()
        val currentId = MediaPlayerActivity.getLastNotificationId()
        val current = all.firstOrNull { it.getID() == currentId }
        val now = Date()
        val next = all
            .filter { it.isActive && !it.isDefault && it.getID() != currentId && !isWithinSchedule(it) }
            .mapNotNull { campaign -> nextStart(campaign, now)?.let { Pair(campaign, it) } }
            .minByOrNull { it.second }
            ?.first
        return CampaignState(current, next)
    }

    fun formatDetails(
        campaign: CampaignPreferences,
        media: CampaignMediaPreferences?,
        next: CampaignPreferences?
    ): String {
        val sb = StringBuilder()
        if (campaign.isDefault) {
            sb.append("Default campaign")
        } else {
            sb.append("Schedule: ").append(campaign.scheduleFrom).append(" - ").append(campaign.scheduleTo)
            if (campaign.recurringTimeFrom.isNotEmpty() || campaign.recurringTimeTo.isNotEmpty()) {
                sb.append(", daily ").append(campaign.recurringTimeFrom).append(" - ").append(campaign.recurringTimeTo)
            }
        }
        sb.append("\nIdle: ").append(campaign.idleAction)
            .append(", lifted: ").append(campaign.liftedAction)
            .append(", touched: ").append(campaign.touchedAction)
        if (campaign.isIdlePlaylist) {
            sb.append(" (playlist)")
        }
        if (campaign.deviceBrand.isNotEmpty() || campaign.deviceModel.isNotEmpty()) {
            sb.append("\nTarget: ").append(campaign.deviceBrand).append(' ').append(campaign.deviceModel)
        }
        sb.append("\nUpdated: ").append(campaign.updatedAt)
        if (media != null && media.isExpired) {
            sb.append("\nSchedule ended")
        }
        if (next != null && next.getID() == campaign.getID()) {
            nextStart(campaign, Date())?.let { sb.append("\nStarts: ").append(getDateFormat().format(it)) }
        }
        return sb.toString()
    }

    private fun isWithinSchedule(campaign: CampaignPreferences): Boolean =
        isWithinSchedule(
            parse(campaign.scheduleFrom, getDateFormat()),
            parse(campaign.scheduleTo, getDateFormat()),
            parse(campaign.recurringTimeFrom, getTimeFormat()),
            parse(campaign.recurringTimeTo, getTimeFormat())
        )

    /**
     * Start of the campaign's next daily window at or after now, or null when its schedule has
     * ended or cannot be read.
     */
    private fun nextStart(campaign: CampaignPreferences, now: Date): Date? {
        val start = parse(campaign.scheduleFrom, getDateFormat()) ?: return null
        val end = parse(campaign.scheduleTo, getDateFormat()) ?: return null
        val daily = parse(campaign.recurringTimeFrom.ifEmpty { "00:00" }, getTimeFormat()) ?: return null
        val from = if (start.after(now)) start else now
        val dailyCalendar = Calendar.getInstance().apply { time = daily }
        val calendar = Calendar.getInstance().apply {
            time = from
            set(Calendar.HOUR_OF_DAY, dailyCalendar.get(Calendar.HOUR_OF_DAY))
            set(Calendar.MINUTE, dailyCalendar.get(Calendar.MINUTE))
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        if (calendar.time.before(from)) {
            calendar.add(Calendar.DAY_OF_MONTH, 1)
        }
        return if (calendar.time.after(end)) null else calendar.time
    }

    companion object {

        /**
         * The parsed date, or null for a missing or unreadable text.
         */
        fun parse(text: String?, format: SimpleDateFormat): Date? {
            if (text.isNullOrEmpty()) {
                return null
            }
            return try {
                format.parse(text)
            } catch (e: ParseException) {
                null
            }
        }

        fun getDateFormat(): SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

        fun getTimeFormat(): SimpleDateFormat = SimpleDateFormat("HH:mm", Locale.US)

        /**
         * True when now lies within the date range and, if both times are given, within the
         * daily time window: the rule the state machine plays campaigns by; false without dates.
         */
        fun isWithinSchedule(startDate: Date?, endDate: Date?, startTime: Date?, endTime: Date?): Boolean =
            startDate != null && endDate != null &&
                RDSStateMachineService.isWithinSchedule(Date(), startDate, endDate, startTime, endTime)
    }
}
