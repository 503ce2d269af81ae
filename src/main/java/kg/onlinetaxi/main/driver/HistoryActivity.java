package kg.onlinetaxi.main.driver;

import kg.onlinetaxi.includes.model.MyAppCompatActivity;

// PLACEHOLDER skeleton so the build compiles; to be replaced whole by the real screen.
public class HistoryActivity extends MyAppCompatActivity {
}
