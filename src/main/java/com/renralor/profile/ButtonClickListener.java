/*
 * Routes taps from the profile editor's buttons to ProfileEditView: a tab switch, a save, or a
 * reset that blanks only the visible tab's fields and spinners and then saves.
 */
package com.renralor.profile;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

// modes 0–2 show that tab, 3 saves, any other mode restores the current tab's defaults and saves
public final class ButtonClickListener implements View.OnClickListener {
    public final ProfileEditView view;
    public final int mode;
    public ButtonClickListener(ProfileEditView view, int mode) { this.view = view; this.mode = mode; }

    @Override public final void onClick(View v) {
        ProfileEditView p = view;
        switch (mode) {
            case 0: case 1: case 2: p.showTab(mode); break;
            case 3: p.saveProfile(); break;
            default: {
                // Row i of both arrays holds tab i's controls, so currentTab must be 0, 1 or 2 or
                // the lookup throws; on tab 1, for example, popularity and likes are blanked and
                // three spinners go back to their first item.
                EditText[][] fields = {{p.nicknameField, p.pointsField, p.rPointsField}, {p.popularityField, p.likesField}, {p.passLevelField}};
                Spinner[][] spinners = {{p.rankSpinner}, {p.historyRankSpinner, p.lastSeasonRankSpinner, p.eliteLevelSpinner},
                        {p.hallRankSpinner, p.hallSeasonsSpinner, p.passTypeSpinner}};
                for (EditText field : fields[p.currentTab]) field.setText("");
                for (Spinner spinner : spinners[p.currentTab]) spinner.setSelection(0);
                p.saveProfile();
                break;
            }
        }
    }
}
