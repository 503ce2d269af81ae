package kg.onlinetaxi.main.driver;

import kg.onlinetaxi.includes.model.MyAppCompatActivity;

// Empty screen for the order history that DriverInfoActivity.clickOrderHistory opens (no layout calls it); the first commit has no such class.
public class HistoryActivity extends MyAppCompatActivity {
}
