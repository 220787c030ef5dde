/*
 * Binds a shared list of UserInfo records to RecyclerView rows that each show an enable checkbox,
 * an editable name and two buttons. Edits made in a row are written straight into the UserInfo
 * object at that position, so the list passed to the constructor, and returned by getUsers, holds
 * the current edits. The two buttons change no data themselves; they pass the row's current
 * position and user to the OnUserActionListener.
 */
package tw.com.ixvatia.androidviewer;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import app.data.UserInfo;

import java.util.List;

public class UserAdapter extends RecyclerView.Adapter {

    /**
     * Kept by reference, not copied; bindUser casts each element to UserInfo, so the list must
     * hold only UserInfo objects.
     */
    private final List users;
    /**
     * May be null, in which case the button handlers do nothing.
     */
    private final OnUserActionListener listener;

    public UserAdapter(List users, OnUserActionListener listener) {
        this.users = users;
        this.listener = listener;
    }

    public List getUsers() {
        return users;
    }

    public void bindUser(UserViewHolder holder, int position) {
        UserInfo user = (UserInfo) users.get(position);

        // A recycled holder still carries the previous user's watcher and checkbox listener; they
        // are detached first so that setChecked and setText below don't write this user's values
        // into the previous user's record.
        holder.usernameField.removeTextChangedListener(holder.watcher);
        holder.enableCheckBox.setOnCheckedChangeListener(null);

        holder.enableCheckBox.setChecked(user.isEnabled());
        holder.usernameField.setText(user.getName());

        // Set listeners
        holder.enableCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // Writes directly into the list element; the checkbox already shows the new state, so
            // no notify call is made.
            user.setEnabled(isChecked);
        });
        // The watcher is kept on the holder so the next bind of this holder can remove exactly
        // this instance.
        holder.watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Runs on every keystroke, replacing the whole name with the field's current text.
                user.setName(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };
        holder.usernameField.addTextChangedListener(holder.watcher);
        holder.changePasswordButton.setOnClickListener(view -> {
            if (listener != null) {
                // The position is read at click time, not captured at bind time, because rows can
                // move after binding; NO_POSITION means the holder is no longer tied to an item,
                // and the click is dropped.
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION)
                    listener.onPasswordChange(adapterPosition, user);
            }
        });
        holder.changePermissionsButton.setOnClickListener(view -> {
            if (listener != null) {
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION)
                    listener.onPermissionsChange(adapterPosition, user);
            }
        });
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_user, parent, false);

        return new UserViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindUser((UserViewHolder) viewHolder, position);
    }

    /**
     * Looks up the row's views once per inflated row; watcher starts null and is set by bindUser.
     */
    static class UserViewHolder extends RecyclerView.ViewHolder {

        CheckBox enableCheckBox;
        EditText usernameField;
        Button changePasswordButton;
        Button changePermissionsButton;
        TextWatcher watcher;

        public UserViewHolder(View itemView) {
            super(itemView);

            enableCheckBox = itemView.findViewById(R.id.cbEnable);
            usernameField = itemView.findViewById(R.id.etUsername);
            changePasswordButton = itemView.findViewById(R.id.btnChangePassword);
            changePermissionsButton = itemView.findViewById(R.id.btnChangePermissions);
        }
    }

    /**
     * Receives the button clicks from bindUser; position is the adapter position at the moment of
     * the click.
     */
    public interface OnUserActionListener {
        void onPasswordChange(int position, UserInfo user);

        void onPermissionsChange(int position, UserInfo user);
    }
}
