/*
 * Lists the help entries supplied by the application and opens the tapped one in WebViewActivity,
 * passing the address in the URL extra. The entry's path decides the address: one containing pdf
 * is prefixed with PDF_URL and wrapped, encoded, in a viewer address; one containing php but not
 * hobotvideo is prefixed with HELP_URL and gets the current language extension as the ext
 * parameter; anything else is opened as given. A restored instance restarts the app instead of
 * rebuilding the screen.
 */
package com.dralato.hobot;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class InstructionActivity extends AppCompatActivity {
    final String PDF_URL = "http://docs.vendor.example/manuals/";
    final String HELP_URL = "http://docs.vendor.example/manuals/help/";

    HobotApplication m_app;
    TextView toolbar_title;


    String items[] = new String[3];
    ArrayList<String> names = null;
    ArrayList<String> urls = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null)
        {
            // When recreated from saved state, the app is restarted from its launcher instead, and
            // the method returns without building this screen.
            HobotAppCompatActivity.doRestart(this);
            return;
        }
        super.onCreate(savedInstanceState);
        m_app = (HobotApplication)getApplication();

        items[0] = "      " + m_app.getString("A401T01");
        items[1] = "      " + m_app.getString("A402T01");
        items[2] = "      " + m_app.getString("A403T01");
        names = m_app.getHelpNameList();
        urls = m_app.getHelpURLList();
        setContentView(R.layout.activity_instruction_list);
        final ListView lvInstructionMenu = (ListView) findViewById(R.id.list);
        // names and urls are parallel lists: the row position shown from names is used as the
        // index into urls, so both must be in the same order.
        lvInstructionMenu.setAdapter(new ArrayAdapter(this,
                R.layout.simple_string_list_item, names));


        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_title.setText(m_app.getString("A400C01"));

        lvInstructionMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView adapterView, View view,
                                    int position, long id) {
                String url =  urls.get(position);
                String urlNew = null;
                // The pdf check comes first, so a path containing both pdf and php is treated as a
                // PDF; for example guide.pdf becomes PDF_URL followed by guide.pdf, encoded as the
                // viewer's url parameter.
                if (url.contains("pdf"))
                {
                    // PDFs are shown through the Google Docs viewer
                    Intent intent = new Intent(InstructionActivity.this, WebViewActivity.class);
                    intent.putExtra("URL", "https://docs.google.com/gview?embedded=true&url=" +
                            Uri.encode(String.format(Locale.ENGLISH, "%s%s", PDF_URL, url)));
                    startActivity(intent);
                    return;
                }
                else {
                    if (url.contains("php") &&  !url.contains("hobotvideo"))
                    {
                        urlNew = String.format(Locale.ENGLISH, "%s%s?ext=%s", HELP_URL, url,m_app.getCurrentLanguageExt());
                    }
                    else {
                        urlNew = url;
                    }
                }
                Intent intent = new Intent(InstructionActivity.this, WebViewActivity.class);
                intent.putExtra("URL", urlNew);
                startActivity(intent);

            }
        });


    }
}
