package kg.onlinetaxi.main.accept;

import kg.onlinetaxi.includes.model.MyAppCompatActivity;

// PLACEHOLDER skeleton so the build compiles; to be replaced whole by the real screen.
public class FakeCallActivity extends MyAppCompatActivity {

}
