/*
 * Gives each screen a lazily built, ordered Client whose answers go straight to onSubmit, plus an
 * optional second Client whose answers pass only while it is still the current one. startSubmit
 * shows a progress dialog, and the base onSubmit hides it on any answer. So with two requests in
 * flight, the first answer to arrive hides the dialog.
 */
package so1.sp.smartportal13;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Base of the app's screens: requests go through an ordered Client (startSubmit,
 * startSubmitWithoutProgress) or a second Client of its own (startSubmitParallelWithoutProgress).
 * Answers come back to onSubmit on the main thread.
 */
public class BaseActivity extends Activity implements Client.OnSubmitListener {

    private Client client, parallelClient;
    private ProgressDialog progress;

    /**
     * Built on first use with the activity as its listener, so all ordered requests share one
     * queue and one callback.
     */
    Client getClient() {
        if (client == null) {
            client = new Client(this);
            client.setOnSubmitListener(this);
        }
        return client;
    }

    public void startSubmit(Client.Req req) {
        showProgress();
        getClient().startSubmit(req);
    }

    public void startSubmitWithoutProgress(Client.Req req) {
        getClient().startSubmit(req);
    }

    public void startSubmitParallelWithoutProgress(Client.Req req) {
        if (parallelClient == null) {
            final Client c = new Client(this);
            // answers of a stopped client are dropped
            c.setOnSubmitListener(new Client.OnSubmitListener() {
                @Override
                public void onSubmit(Client.Req req, Client.Res res) {
                    // Identity check: after stopSubmitParallel, or once a newer client has
                    // replaced this one, the answers this client still has queued are ignored.
                    if (parallelClient == c) BaseActivity.this.onSubmit(req, res);
                }
            });
            parallelClient = c;
        }
        parallelClient.startSubmit(req);
    }

    public void stopSubmitParallel() {
        parallelClient = null;
    }

    public void showProgress() {
        if (isFinishing()) return;
        if (progress == null) {
            progress = new ProgressDialog(this);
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
        hideProgress();
    }

    @Override
    protected void onDestroy() {
        hideProgress();
        super.onDestroy();
    }
}
