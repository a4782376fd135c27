/*
 * The string resources of GeolocationHeadlessTaskService's notification and its channel.
 */
package strings

import ru.jalvevex.courier.R

object NotificationStrings {
    val title = R.string.geolocation_notification_title
    val text = R.string.geolocation_notification_text
}
