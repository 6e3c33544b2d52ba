/*
 * Draws one invite row of a lazy list as a card, taking the invite map from items by index.
 * Whether o(invite["list"]) is non-null decides all the text: a list invite names the list, and
 * any other invite is worded as sharing lists with the inviter. Accept and Decline each pass the
 * invite's id as a Long to their callback. Colors come from the Palette p.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s

// Card for one pending invite, with accept and decline actions.
private class InvitesScreenItemContent(
  private val items: List<Map<String, Any?>>,
  private val p: Palette,
  private val onAccept: Function1<Long, Unit>,
  private val onDecline: Function1<Long, Unit>,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // Reads the map directly by index, so an index outside items throws; the list must be built
    // over these same items.
    val invite = items[index]
    AtCard(
        borderColor = p.tick,
        content = {
          val list = o(invite["list"])
          Text(
            text = buildString {
              // A missing inviter entry is not skipped: StringBuilder appends it as the text null.
              append(invite["inviter"])
              if (list != null) {
                append(" Invited You to \"")
                append(list["name"])
                append("\"")
              } else {
                append(" Wants to Share Lists with You")
              }
            },
            color = p.text,
            fontWeight = FontWeight.Bold,
          )
          Text(
            text = listOfNotNull(
                    buildString {
                      // listOfNotNull drops the household when s returns null, leaving just "From
                      // X"; with household Y the line reads "From X · Y".
                      append("From ")
                      append(invite["inviter"])
                    },
                    s(invite["household"]),
                )
                .joinToString(separator = " \u00b7 "),
            color = p.muted,
            fontSize = 13.sp,
          )
          Text(
            text = if (list != null) {
              "Accept to open the list and plan it together. You can leave it any time."
            } else {
              "Accept to see ${invite["inviter"]}'s group as a space you can switch to. Your own lists stay yours."
            },
            color = p.muted,
            fontSize = 13.sp,
          )
          val expiresAt = s(invite["expires_at"])
          val expiresOn = expiresAt?.let { MainListRules.monthDay(it) }?.takeIf { it.isNotEmpty() }
          if (expiresOn != null) {
            // This line appears only when expires_at is present and monthDay gives a non-empty
            // string.
            Text(
              text = "This invitation expires ${expiresOn}.",
              color = p.muted,
              fontSize = 13.sp,
            )
          }
          Spacer(Modifier.height(8.dp))
          Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
          ) {
            // The click lambdas are remembered with the invite and its callback as keys, so they
            // are rebuilt only when one of them changes.
            GradButton(
              text = "Accept", modifier = Modifier.weight(1f),
              onClick = remember(invite, onAccept) {
                {
                  // The id is read when the button is clicked; if long_ returns null, the click
                  // does nothing and gives no feedback.
                  val inviteId = long_(invite["id"])
                  if (inviteId != null) {
                    onAccept.invoke(inviteId)
                  }
                }
              },
            )
            OutlineButton(
              text = "Decline", modifier = Modifier.weight(1f),
              onClick = remember(invite, onDecline) {
                {
                  // Same rule as Accept: no id read means onDecline is not called.
                  val inviteId = long_(invite["id"])
                  if (inviteId != null) {
                    onDecline.invoke(inviteId)
                  }
                }
              },
            )
          }
        },
      )
  }
}
