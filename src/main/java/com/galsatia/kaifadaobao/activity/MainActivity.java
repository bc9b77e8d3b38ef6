package com.galsatia.kaifadaobao.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.widget.RadioGroup;

import com.galsatia.kaifadaobao.R;
import com.galsatia.kaifadaobao.fragment.BaseFragment;
import com.galsatia.kaifadaobao.fragment.MineFragment;
import com.galsatia.kaifadaobao.fragment.NewsMainFragment;

/**
 * 主界面: bottom tabs for the news and the mine fragments
 */
public class MainActivity extends AppCompatActivity {

    private BaseFragment newsFragment;
    private BaseFragment mineFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        newsFragment = new NewsMainFragment();
        Bundle bundle = new Bundle();
        bundle.putString("newsClass", getIntent().getStringExtra("newsClass"));
        bundle.putBoolean("isFirst", true);
        newsFragment.setArguments(bundle);
        mineFragment = new MineFragment();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.content, newsFragment)
                .add(R.id.content, mineFragment)
                .hide(mineFragment)
                .commit();
        ((RadioGroup) findViewById(R.id.tabs)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                BaseFragment shown = checkedId == R.id.tabMine ? mineFragment : newsFragment;
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.hide(shown == mineFragment ? newsFragment : mineFragment).show(shown).commit();
                shown.initData();
            }
        });
    }
}
