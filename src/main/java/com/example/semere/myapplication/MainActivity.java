/*
 * Loads a member list from a web service, lets the user pick a member in a spinner and unlock an
 * article editor by typing that member's password, then posts the article and can ask the server
 * to send an email notice. onCreate wires the views and calls readMembers, whose background task
 * fills the shared mMembers list; back on the UI thread it puts a placeholder first and installs
 * the spinner adapter, so spinner positions match list indices. Picking a spinner item sets
 * mPerson, mId and mPos, which makeFocusOnArticle, WriteArticle and InformByEmail then read. The
 * two options menu items drive posting and emailing, and each result switches them on or off so
 * that emailing follows a successful post.
 */
package com.example.semere.myapplication;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Member picked last in the spinner, including the placeholder; InformByEmail reads its first
     * name and email.
     */
    private Member mPerson;
    private ArrayAdapter<String> madapter;
    /**
     * Labels built as "fname lname" by the background task and returned as the spinner's items;
     * after the placeholder is put at index 0, label p and mMembers.get(p) describe the same
     * member.
     */
    private ArrayList <String> mlistmembers = new ArrayList<String>();
    private EditText mArticle;
    private EditText mPwd;
    private Button mOk;
    private String mUrl;
    /**
     * Article text with line separators already replaced; WriteArticle copies it into its own
     * field when the task object is created, so it must be set before new WriteArticle() runs.
     */
    private String mArticleSaisie;
    private CheckBox mCheckBox;
    static Spinner mSpinner;
    /**
     * Id of the picked member, null until the spinner first reports a selection; the code unboxes
     * it in comparisons and in Long.toString, so it must be set before those paths run.
     */
    static Long mId;
    /**
     * Set in onCreateOptionsMenu; every handler that enables or disables menu items relies on the
     * menu having been created first.
     */
    private Menu mMenu;
    static List<Member> mMembers;
    /**
     * Value sent as the "type" form field: 4 by default, 1 while the checkbox is checked.
     */
    private int mType;
    /**
     * Index in mMembers of the last non-placeholder pick; it starts at 0, which after loading is
     * the placeholder.
     */
    private int mPos;




    /**
     * Holder for one member record from the JSON list; an id of 0 marks the placeholder entry at
     * the top of the spinner.
     */
    public class Member {
        private String lname;
        private String fname;
        private String pwd;
        private String email;
        private Long id;

        public Member(String lname, String fname, String pwd, String email, Long id) {
            this.lname = lname;
            this.fname = fname;
            this.pwd = pwd;
            this.email = email;
            this.id = id;
        }

        public void setId(Long id){
            this.id = id;
        }

        public Long getId(){
            return this.id;
        }
        public String getPwd() {
            return pwd;
        }

        public void setPwd(String pwd) {
            this.pwd = pwd;
        }

        public String getLname() {
            return lname;
        }

        public void setLname(String lname) {
            this.lname = lname;
        }

        public String getFname() {
            return fname;
        }

        public void setFname(String fname) {
            this.fname = fname;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mArticle = findViewById(R.id.editText);
        mPwd = findViewById(R.id.pwd);
        mOk = findViewById(R.id.button);
        mCheckBox = findViewById(R.id.checkBox);
        // Spinner element
        mSpinner = findViewById(R.id.spinner);
        // The listener is set before any adapter exists; it only starts reporting once
        // LireDonneesMembres installs the adapter.
        mSpinner.setOnItemSelectedListener(new EcouteComboBox());
        mType = 4;

        // Starts empty because the background task appends the downloaded members to this list
        // before the placeholder is put at index 0.
        mMembers = new ArrayList<>();

        readMembers();

    }

    // Quand l'utilisateur clique sur le bouton (en XML), on affiche la zone de l'article
    public void makeFocusOnArticle(View v){
        // The typed password must equal the picked member's stored one and be non-empty, so the
        // placeholder at index 0, whose password is "", can never unlock the editor.
        if (mPwd.getText().toString().equals(mMembers.get(mPos).getPwd()) &&
                (mPwd.getText().toString().length() > 0)){
            mArticle.setVisibility(View.VISIBLE);
            mArticle.requestFocus();
            mArticle.setEnabled(true);
            // Sending the article becomes possible while the email item stays off; the email item
            // is only turned on after a post succeeds.
            mMenu.findItem(R.id.action_settings).setEnabled(true);
            mMenu.findItem(R.id.send_email_string).setEnabled(false);
            // OK stays disabled until another member is picked in the spinner.
            mOk.setEnabled(false);
            // Only members whose id is in this list see the checkbox; for every other id it stays
            // hidden, so mType keeps its current value.
            if ((mId == 2) || (mId == 3) || (mId == 12)  || (mId == 14) || (mId == 28)) {
                mCheckBox.setVisibility(View.VISIBLE);
            } else {
                mCheckBox.setVisibility(View.INVISIBLE);
            }

        } else
        {
            Toast.makeText(this, "Mot de passe erroné", Toast.LENGTH_LONG).show();
        }
    }

    public class EcouteComboBox implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int pos, long id) {
            // On selecting a spinner item
            mPerson = mMembers.get(pos);
            // A pick of the placeholder (id 0) changes mPerson and mId but leaves mPos, the button
            // and the fields as they were.
            mId = mPerson.getId();
            // The placeholder entry has id 0 and is ignored
            if (mId > 0 ) {
                mPos = pos;
                mOk.setEnabled(true);
                // If a password was already typed for an earlier member, the password, the article
                // and the editor are cleared so the new member must unlock again; otherwise the
                // password field and OK are shown for the first time.
                if  ((mPwd.getText().toString().length() > 0)) {
                    mPwd.setText("");
                    mArticle.setText("");
                    mArticle.setVisibility(View.INVISIBLE);
                    mMenu.findItem(R.id.send_email_string).setEnabled(false);
                } else {
                    mPwd.setVisibility(View.VISIBLE);
                    mOk.setVisibility(View.VISIBLE);
                }
                // setChecked does not count as a click, so this unchecks and hides the box without
                // calling onCheckBoxClicked.
                mCheckBox.setChecked(false);
                mCheckBox.setVisibility(View.INVISIBLE);

            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Click handler bound to the checkbox; it switches mType between 1 (checked) and 4
     * (unchecked).
     */
    public void onCheckBoxClicked(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();

        // Check which checkbox was clicked
        switch(view.getId()) {
            case R.id.checkBox:
                if (checked){
                    mType = 1;
                } else {
                    mType = 4;
                }
                break;
            }
    }

    /**
     * Downloads the member list on a background thread and fills the spinner on the UI thread; a
     * null result stands for any network or JSON failure.
     */
    private class LireDonneesMembres extends AsyncTask <String,Void,List<String> >{

        @Override
        protected void onPostExecute(List<String> result) {
            super.onPostExecute(result);
            if (result != null) {

                // The placeholder (id 0, empty fields) is put at index 0 of mMembers and its label
                // at index 0 of result, so both lists keep the same order; for example, spinner
                // position 3 maps to the third downloaded member.
                Long id=new Long(0);
                String nom = "";
                String prenom = "";
                String pwd = "";
                String email = "";
                Member m = new Member (nom, prenom, pwd, email, id);
                mMembers.add(0, m);
                result.add(0,getString(R.string.combo));
                madapter = new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_spinner_item, result);
                madapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mSpinner.setAdapter(madapter);
            }
             else  {
                // Reached on a network error, an error status or malformed JSON; the spinner gets
                // no adapter and no items.
                Toast.makeText(MainActivity.this, "No member found for tamarind circle", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected List<String> doInBackground(String... params) {
            StringBuilder sb;
            try {
                URL u = new URL(params[0]);
                HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();

                // For an error status, getInputStream throws an IOException, which the catch below
                // turns into a null result.
                conn.getResponseCode();
                InputStream is = conn.getInputStream();

                byte[] buffer = new byte[2048]; // peut-être modifier la taille du buffer...
                sb = new StringBuilder();
                int lg = 0;
                // Reads up to 2048 bytes per pass and decodes each chunk as UTF-8 into the builder
                // until the stream ends.
                while((lg = is.read(buffer)) != -1)
                {
                    sb.append(new String(buffer, 0, lg,"UTF-8"));
                }
                conn.disconnect();
            }catch(Exception ex) {ex.printStackTrace();return (null);}

            try{
                String JSONResp = sb.toString();
                // The body must be a top-level JSON array of objects, each holding fname, lname,
                // email, id and pwd.
                JSONArray arr = new JSONArray(JSONResp);
                int count = arr.length();
                    for (int i = 0; i < count; i++){
                        // A missing key throws JSONException and the task returns null, but any
                        // entries added before that one stay in both lists.
                        mMembers.add(convertMember(arr.getJSONObject(i)));
                        mlistmembers.add(arr.getJSONObject(i).getString("fname")+ " "
                                + arr.getJSONObject(i).getString("lname"));
                    }
                } catch (JSONException e){
                e.printStackTrace();
                return  null;
            }

            return mlistmembers;
        }
        /**
         * Maps one JSON object to a Member; id is read as a long, and any missing field makes the
         * whole conversion fail.
         */
        private Member convertMember(JSONObject obj) throws JSONException {
            String nom = obj.getString("lname");
            String prenom = obj.getString("fname");
            String email = obj.getString("email");
            Long id = obj.getLong("id");
            String pwd = obj.getString("pwd");
            return (new Member (nom, prenom, pwd, email, id));
        }
    }

    /**
     * Posts the current article for the picked member as a form-encoded body and reports "ok", the
     * HTTP status code, or "error" if an exception was thrown.
     */
    private class WriteArticle extends AsyncTask <String,Void,String> {
        String article = mArticleSaisie;
        /**
         * Always empty, so the "introduction" field is sent blank.
         */
        String titre = "";
        @Override
        protected String doInBackground(String... params) {
            String reponse = "error";
            try
            {

                URL u = new URL(params[0]);
                HttpURLConnection conn = (HttpURLConnection)u.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // Builds the form body from the member id, mType, the title, a fixed "ArtEmail"
                // flag of "1" and the article text.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id", Long.toString(mId))
                        .appendQueryParameter("type", Integer.toString(mType))
                        .appendQueryParameter("introduction", titre)
                        .appendQueryParameter("ArtEmail", "1")
                        .appendQueryParameter("article", article);
                String paramUrl = builder.build().getEncodedQuery();
                // The encoded query holds only ASCII characters, so its character count equals the
                // number of UTF-8 bytes written.
                conn.setRequestProperty("Content-Length", Integer.toString(paramUrl.length()));
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(paramUrl);
                writer.flush();  // Envoi des codes
                writer.close();
                os.close();
                conn.connect();

                // Only 200 counts as success; for example, a 500 reply gives the string "500" and
                // shows the error dialog.
                if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                    reponse = "ok";
                else
                {
                    reponse = Integer.toString(conn.getResponseCode());
                }
                conn.disconnect();
            }catch(Exception ex) {ex.printStackTrace();}

            return reponse;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // On success the editor is locked, the email item is turned on and the article item is
            // turned off, so the same article cannot be posted twice from this state.
            if (result.equalsIgnoreCase("ok"))
            {
                mArticle.setEnabled(false);
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(R.string.dialog_message);
                builder.setPositiveButton(R.string.ok, null);
                AlertDialog dialog = builder.create();
                dialog.show();
                mMenu.findItem(R.id.send_email_string).setEnabled(true);
                mMenu.findItem(R.id.action_settings).setEnabled(false);

            } else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(R.string.dialog_message_error);
                builder.setMessage("code returned " + result);
                builder.setPositiveButton(R.string.ok, null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * Asks the server to email the picked member, sending id, first name and email, with the same
     * "ok" or status-code or "error" reply scheme as WriteArticle.
     */
    private class InformByEmail extends  AsyncTask <String,Void,String> {
        @Override
        protected String doInBackground(String... params) {
            String reponse = "error";
            try
            {

                URL u = new URL(params[0]);
                HttpURLConnection conn = (HttpURLConnection)u.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id", Long.toString(mId))
                        .appendQueryParameter("fname", mPerson.getFname())
                        .appendQueryParameter("email", mPerson.getEmail());
                String paramUrl = builder.build().getEncodedQuery();
                conn.setRequestProperty("Content-Length", Integer.toString(paramUrl.length()));
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(paramUrl);
                writer.flush();  // Envoi des codes
                writer.close();
                os.close();
                conn.connect();

                if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                    reponse = "ok";
                else
                {
                    reponse = Integer.toString(conn.getResponseCode());
                }
                conn.disconnect();
            }catch(Exception ex) {ex.printStackTrace();}

            return reponse;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equalsIgnoreCase("ok"))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(R.string.dialog_email_ok);
                builder.setPositiveButton(R.string.ok, null);
                AlertDialog dialog = builder.create();
                dialog.show();
                // Turning the email item off after success means one notice per successful post;
                // only the next successful post turns it back on.
                mMenu.findItem(R.id.send_email_string).setEnabled(false);

            } else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("2131099670 code returned " + result);
                builder.setPositiveButton(R.string.ok, null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    // Envoie l'article saisi au serveur
    public void goAndWriteArticle(){
        mUrl = "http://192.168.0.39/inc/update-article.php";
        // Only this second assignment takes effect, because it overwrites the first before mUrl is
        // used.
        mUrl = "http://tamarind-circle.example/inc/update-article.php";

        ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Nothing happens when the article is empty or no network is connected; no message is
        // shown in either case.
        if ((mArticle.getText().toString().length() > 0 )&&(networkInfo != null && networkInfo.isConnected())) {
            mArticleSaisie = mArticle.getText().toString();
            // The platform line separator is swapped for an HTML break, so "a\nb" is posted as
            // "a<br/>b"; replaceAll treats the separator as a regular expression, which works here
            // because it has no special characters.
            String linefeed = System.getProperty("line.separator");
            boolean hasLineFeed = mArticleSaisie.contains(linefeed);
            if (hasLineFeed == true) {
                mArticleSaisie = mArticleSaisie.replaceAll(linefeed, "<br/>");
            }
            new WriteArticle().execute(mUrl);
        }
    }

    /**
     * No connectivity check here; a failed connection comes back as "error" and shows the error
     * dialog.
     */
    public void sendEmailToInform(){
        String Url = "http://tamarind-circle.example/inc/inform-by-email.php";

        new InformByEmail().execute(Url);
    }

    public void readMembers() {
        mUrl = "http://tamarind-circle.example/list-des-membres-imgsync.php";

        ConnectivityManager connMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Without a connection no task starts, the spinner stays empty and no member can be
        // picked.
        if (networkInfo != null && networkInfo.isConnected()) {
            mArticleSaisie = mArticle.getText().toString();
            new LireDonneesMembres().execute(mUrl);
        }
        else {
            Toast.makeText(this, "There is no connexion to Internet", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        mMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean ret = true;
        int id = item.getItemId();




        // The article item posts the text and the email item requests the notice; any other item
        // goes to the superclass.
        if (id == R.id.action_settings) {

            goAndWriteArticle();
        } else if (id == R.id.send_email_string){
            sendEmailToInform();
        }
        else {
            // If we got here, the user's action was not recognized.
            // Invoke the superclass to handle it.
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
}
