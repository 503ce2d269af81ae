package kg.onlinetaxi.main;

import kg.onlinetaxi.includes.model.MyAppCompatActivity;

// PLACEHOLDER skeleton so the build compiles; to be replaced whole by the real screen.
public class OrderProcessActivity extends MyAppCompatActivity {
    public static boolean activityVisible = false;
}
