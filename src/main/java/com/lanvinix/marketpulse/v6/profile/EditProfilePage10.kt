/*
 * Builds the body of the profile-editing screen in a column: the photo block, then either a
 * loading placeholder or the editable form with its save button, then the phone, email and group
 * cards. The caller owns all state through the constructor. This class only reads savingState and
 * saveErrorState, and only writes pickerState. Every retry and reload path calls
 * AccountStore.refresh with the stored context.
 */
package com.lanvinix.marketpulse.v6.profile

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.NavState
import com.lanvinix.marketpulse.v6.Route
import com.lanvinix.marketpulse.v6.tr
import com.lanvinix.marketpulse.v6.GroupCard
import com.lanvinix.marketpulse.v6.PrimaryButton
import com.lanvinix.marketpulse.v6.VSpace
import com.lanvinix.marketpulse.v6.tg

internal class EditProfilePage10(private val vm: AppViewModel, private val pickAvatar: () -> Unit, private val askRemove: () -> Unit, private val form: ProfileForm, private val ctx: Context, private val nameError: String?, private val extBlocked: Boolean, private val nav: NavState, private val pickerState: MutableState<String?>, private val save: () -> Unit, private val canSave: Boolean, private val savingState: MutableState<Boolean>, private val saveErrorState: MutableState<String?>) {

    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        PhotoBlock(vm, pickAvatar, askRemove)
        // Until the form is ready, only LoadState shows here. The name, bio, personal card and
        // save button stay hidden, but the phone, email and group cards below still render.
        if (!form.ready) {
            LoadState({ AccountStore.refresh(ctx) })
        } else {
            NameAndBio(form, nameError)
            // The picker callback stores key k in pickerState so the caller can open the matching
            // picker.
            PersonalCard(form, { AccountStore.refresh(ctx) }, { k -> pickerState.value = k })
            // The retry note shows only when extBlocked is true and no refresh is running, so it
            // disappears while a retry is in progress.
            if (extBlocked && !AccountStore.loading) KitRowNote(tr("اطلاعات تازه «درباره من»، جنسیت، کشور و زبان دریافت نشد؛ برای تلاش دوباره بزنید.", "Your latest bio, gender, country and language didn't load; tap to retry."), { AccountStore.refresh(ctx) })
            Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The label switches to the saving text while savingState is true. Whether the
                // button is enabled depends only on canSave.
                PrimaryButton(if (savingState.value) tr("در حال ذخیره…", "Saving…") else tr("ذخیره تغییرات", "Save changes"), save, Modifier.fillMaxWidth(), canSave)
                // The error text, with an 8dp gap above it, renders only while saveErrorState
                // holds a non-null message.
                saveErrorState.value?.let { msg -> VSpace(8.dp); T(msg, tg(14f, color = Pal.red, lineHeight = 21f), Modifier.padding(horizontal = 16.dp)) }
            }
        }
        // The phone and email cards push the same Settings route, with the argument "phone" or
        // "email".
        PhoneCard(vm, { nav.push(Route.Settings("phone")) })
        EmailCard { nav.push(Route.Settings("email")) }
        GroupCard(Modifier.padding(top = 14.dp), EditProfileGroupContent(vm))
    }
}
