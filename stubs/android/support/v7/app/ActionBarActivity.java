/*
 * Stand-in for the appcompat library's deprecated android.support.v7.app.ActionBarActivity:
 * an AppCompatActivity under its older name.
 */
package android.support.v7.app;

public class ActionBarActivity extends AppCompatActivity {
}
