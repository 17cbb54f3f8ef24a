package app.model.client;

import com.welvozo.android.AppUtils;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.homeonthephone.android.R;

import java.util.List;

/**
 * Adapter showing each ClientModel as a row with the name and an optional phone and email.
 */
public class ClientAdapter extends RecyclerView.Adapter {

    /** List of clients to be shown in the screen. */
    public List<ClientModel> clients;

    /** Resources object from the hosting context. */
    public Resources resources;

    /** ViewHolder to display a client entry. */
    public class ClientViewHolder extends RecyclerView.ViewHolder {

        /** Text view holding the client's name. */
        public TextView nameView;

        /** Text view holding the client's phone number. */
        public TextView phoneView;

        /** Text view holding the client's email address. */
        public TextView emailView;

        /** Creates a new view holder with the given view for the base class. */
        public ClientViewHolder(View view) {
            super(view);
            TextView idView = (TextView) view.findViewById(R.id.client_id);
            nameView = (TextView) view.findViewById(R.id.client_name);
            phoneView = (TextView) view.findViewById(R.id.client_phone);
            emailView = (TextView) view.findViewById(R.id.client_email);
        }
    }

    /** Creates a new client adapter with the given data set. */
    public ClientAdapter(Context context, List<ClientModel> data) {
        clients = data;
        resources = context.getResources();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ClientViewHolder clientViewHolder = (ClientViewHolder) holder;
        ClientModel client = clients.get(position);
        // name_concat is a format string that takes the first name, then the last name.
        clientViewHolder.nameView.setText(String.format(
                resources.getString(R.string.name_concat), client.firstName, client.lastName));

        // phone must not be null; an empty string hides the phone view.
        if (!client.mobilePhone.equals("")) {
            clientViewHolder.phoneView.setText(AppUtils.formatPhone(client.mobilePhone));
            clientViewHolder.phoneView.setVisibility(View.VISIBLE);
        }
        else {
            // Visibility is reset in both branches because holders are reused and could still show
            // a previous client's number.
            clientViewHolder.phoneView.setVisibility(View.GONE);
        }

        // email must not be null; an empty string hides the email view, and the else branch resets
        // it for reused holders.
        if (!client.email.equals("")) {
            clientViewHolder.emailView.setText(client.email);
            clientViewHolder.emailView.setVisibility(View.VISIBLE);
        }
        else {
            clientViewHolder.emailView.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches item views itself.
        return new ClientViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                R.layout.list_item_client, parent, false));
    }

    @Override
    public int getItemCount() {
        return clients.size();
    }
}
