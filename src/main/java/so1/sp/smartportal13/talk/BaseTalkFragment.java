/*
 * Sends portal requests for the chat list fragment through two Client objects made on first use,
 * and redraws the list on talk broadcasts while resumed. startSubmit shows a shared progress
 * dialog and records the request. The listener from listen hides the dialog once every recorded
 * request has answered. It forwards an answer to onSubmit only while the fragment is attached and
 * the client is still current.
 */
package so1.sp.smartportal13.talk;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.ArrayList;

import so1.sp.smartportal13.Client;
import so1.sp.smartportal13.R;

/**
 * Base of the chat list fragment: the same submit helpers as BaseActivity, and a redraw on
 * ClientManager's broadcasts while resumed.
 */
public abstract class BaseTalkFragment extends Fragment implements Client.OnSubmitListener {

    private Client client, parallelClient;
    private ProgressDialog progress;
    // requests started with the progress dialog
    private ArrayList<Client.Req> progressReqs = new ArrayList<Client.Req>();

    boolean isTalkReceiverRegisted = false;
    BroadcastReceiver talkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateView();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BaseTalkActivity.ACTION_NEW_TALK);
        filter.addAction(BaseTalkActivity.ACTION_CHANGE_TALK_JOIN_USER);
        // The receiver is held by the activity, so it is registered and unregistered through
        // getActivity() in these paired callbacks.
        getActivity().registerReceiver(talkReceiver, filter);
        isTalkReceiverRegisted = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isTalkReceiverRegisted) {
            getActivity().unregisterReceiver(talkReceiver);
            isTalkReceiverRegisted = false;
        }
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed before the fragment is destroyed, so it does not stay on screen
        // without an owner.
        hideProgress();
        super.onDestroy();
    }

    // the progress of a startSubmit request is hidden here, as subclasses need not call super;
    // answers of a stopped client or to a detached fragment are dropped
    private void listen(final Client c) {
        c.setOnSubmitListener(new Client.OnSubmitListener() {
            @Override
            public void onSubmit(Client.Req req, Client.Res res) {
                // remove is true only for a request that startSubmit recorded. With two recorded,
                // the first answer leaves one and keeps the dialog; the second empties the list
                // and hides it.
                if (progressReqs.remove(req) && progressReqs.isEmpty()) hideProgress();
                if (getActivity() == null || (c != client && c != parallelClient)) return;
                BaseTalkFragment.this.onSubmit(req, res);
            }
        });
    }

    Client getClient() {
        if (client == null) {
            client = new Client(getActivity());
            listen(client);
        }
        return client;
    }

    public void startSubmit(Client.Req req) {
        showProgress();
        // The request is recorded before it starts, so even a quick answer finds it in the list.
        progressReqs.add(req);
        getClient().startSubmit(req);
    }

    public void startSubmitWithoutProgress(Client.Req req) {
        getClient().startSubmit(req);
    }

    public void startSubmitParallelWithoutProgress(Client.Req req) {
        if (parallelClient == null) {
            // Created once and reused for later parallel requests until stopSubmitParallel clears
            // it.
            parallelClient = new Client(getActivity());
            listen(parallelClient);
        }
        parallelClient.startSubmit(req);
    }

    public void stopSubmitParallel() {
        // The old client is not stopped here, but listen drops its answers because it no longer
        // equals parallelClient. The next parallel request builds a new client.
        parallelClient = null;
    }

    public void showProgress() {
        // No dialog is made for a detached or finishing activity. The dialog is built once and
        // reused after that.
        if (getActivity() == null || getActivity().isFinishing()) return;
        if (progress == null) {
            progress = new ProgressDialog(getActivity());
            progress.setMessage(getString(R.string.progress_wait));
            progress.setCancelable(false);
        }
        if (!progress.isShowing()) progress.show();
    }

    public void hideProgress() {
        if (progress != null && progress.isShowing()) progress.dismiss();
    }

    @Override
    public void onSubmit(Client.Req req, Client.Res res) {
        // By default an answer only hides the dialog; subclasses override this to read the
        // response.
        hideProgress();
    }

    abstract void updateView();
}
