/*
 * Shows a domain field filled in from Constant.phoneNumber and an animated hint image. Tapping the
 * login button opens MainActivity with the trimmed field text as the "Domain" extra and closes
 * this screen. An empty field shows a toast instead and stays on this screen.
 */
package so1.sp.smartportal13;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

public class LoginActivity extends Activity implements View.OnClickListener {

    private EditText editDomain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);


        editDomain = (EditText) findViewById(R.id.so_domain_edit);
        editDomain.setText(Constant.phoneNumber);

        ImageButton loginButton = (ImageButton)findViewById(R.id.login_btn);
        loginButton.setOnClickListener(this);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every focus change, whether focus is gained or lost, so the frame animation is
        // reset and restarted each time.
        ImageView image = (ImageView) findViewById(R.id.finger_image);
        image.setVisibility(View.VISIBLE);
        image.setBackgroundResource(R.anim.finger_ani);
        AnimationDrawable frameAnimation =
                (AnimationDrawable) image.getBackground();
        frameAnimation.start();
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.login_btn){
            Intent i = new Intent(getApplicationContext(),MainActivity.class);
            // The text is trimmed first, so a field with only spaces counts as empty and shows the
            // toast.
            if(editDomain.getText().toString().trim().length() > 0) {
                i.putExtra("Domain", editDomain.getText().toString().trim());
                startActivity(i);
                finish();
            } else {
                Toast.makeText(this,R.string.input_domain, Toast.LENGTH_LONG).show();
            }
        }
    }
}
