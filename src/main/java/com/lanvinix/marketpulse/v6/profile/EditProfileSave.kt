package com.lanvinix.marketpulse.v6.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lanvinix.marketpulse.net.AccountEdit
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.Session
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.net.NetStatus

/** Persists the changed portion of the form through [AccountEdit]: the basic profile
 *  (name / birth date, through [AccountEdit.saveProfile]) and the extended data
 *  (through [AccountEdit.saveExtended]). On success it applies what the server returned
 *  to the form and the local [AccountStore] and shows one confirmation toast; on a
 *  failure the message goes to [saveError] and a toast.
 *
 *  [closeNow] is raised after a fully successful save so the sheet can close itself.
 *  A failure closes nothing, so the error stays in front of the still-open sheet. */
internal suspend fun saveEditedProfile(
    snap: FormSnap,
    app: Context,
    form: ProfileForm,
    token: String?,
    vm: AppViewModel,
    saving: MutableState<Boolean>,
    closeNow: MutableState<Boolean>,
    saveError: MutableState<String?>,
) {
    var error: String? = null
    // Set only when a name change was saved, so the feed is refreshed even if the extended save
    // then fails.
    var feedChanged = false

    //  Basic block
    if (snap.nameDirty || snap.birthDirty) {
        val result = AccountEdit.saveProfile(
            app,
            // Only dirty fields are sent; the last flag marks an explicit removal of the
            // birth date, as opposed to leaving it untouched.
            if (snap.nameDirty) snap.name else null,
            if (snap.birthDirty) snap.birth else null,
            snap.birthDirty && snap.birth == null,
        )
        when (result) {
            is Api.Result.Ok -> {
                feedChanged = snap.nameDirty
                val saved: AccountEdit.Profile = result.data
                form.adoptProfile(saved)
                AccountStore.applyProfile(app, saved, token)
                // Mirror the saved name/phone into Session only while the token this save
                // ran with is still the active one.
                if (token != null && Session.token(app) == token) {
                    // Null fields in the reply fall back to the submitted name and the phone
                    // already in Session, so they are never cleared.
                    Session.saveUser(
                        app,
                        saved.name ?: snap.name,
                        saved.phone ?: Session.userPhone(app),
                    )
                }
            }

            is Api.Result.Err -> error = NetStatus.friendly(result.message)
        }
    }

    //  Extended block. Runs only when the basic block did not fail.
    if (error == null && snap.extDirty) {
        val merged = snap.mergedExtended()
        // A failure here leaves the basic block's saved changes in place; nothing is rolled back.
        when (val result = AccountEdit.saveExtended(app, merged)) {
            is Api.Result.Ok -> {
                val saved = result.data
                form.adoptExtended(saved)
                AccountStore.applyExtended(app, saved, token)
            }

            is Api.Result.Err -> error = NetStatus.friendly(result.message)
        }
    }

    // Cleared on both outcomes, before the refresh and the toast.
    saving.value = false
    // A name change shows up on the feed.
    if (feedChanged) vm.refreshFeed(true)
    if (error == null) {
        vm.showToast(L.t("اطلاعات ذخیره شد", "Your details were saved"))
        // Also reached when nothing was dirty: no request is sent, yet the toast shows and the
        // sheet closes.
        closeNow.value = true
    } else {
        // closeNow stays untouched, so the sheet remains open with the message shown.
        saveError.value = error
        vm.showToast(error, false)
    }
}
