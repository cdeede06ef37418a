package com.renralor.profile;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The spinner's shown item takes the editor's label colour: white on the overlay, dark on the page.
 */
public final class StyledSpinnerAdapter extends ArrayAdapter<String> {
    public final ProfileEditView owner;

    public StyledSpinnerAdapter(ProfileEditView owner, Context context, List<String> options) {
        super(context, android.R.layout.simple_spinner_item, options);
        this.owner = owner;
    }

    @Override public final View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setTextColor(owner.ownProfile ? Color.WHITE : 0xFF1B2733);
        return view;
    }
}
