/*
 * Lets the user create, change or clear a four-digit lock password stored in the session under
 * "lockpwd". Digits go into four one-character fields through an on-screen keypad: each key press
 * fills the focused field and moves focus on, and filling the fourth field runs
 * verifySettingLockPwd, which saves the code only after the same four digits are entered twice.
 * The clear, modify and lock buttons record an option code and call the inherited lockScreen. When
 * the inherited unlock flow later calls unlockScreen, that code decides whether the password is
 * wiped and the screen closed, or the entry panel is shown. onResume and beforeUnlockScreen reset
 * the code to 0, so a stale choice is not acted on.
 */
package com.calvibex.activity;

import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

public class SettingLockActivity extends BaseJiekActivity{
    private Button back_btn;
    /**
     * Shown by initLockView when a stored password parses to 0..9999; lockview_b is shown
     * otherwise, and the two are never both visible after that method runs.
     */
    private View lockview_t;
    private View lockview_b;
    private Button clear_lockpwd;
    private Button mod_lockpwd;
    private Button locking_lockpwd;
    
    private EditText editview_passwd_s_1;
    private EditText editview_passwd_s_2;
    private EditText editview_passwd_s_3;
    private EditText editview_passwd_s_4;

    
    
    protected boolean deleteAllData = false;
    
    /**
     * First of the two entries while a new password is being confirmed; null means the next full
     * entry is treated as the first one.
     */
    private String tmpLockPwd = null;
    
    
    //解锁密码键盘
    private Button nkb_0;
    private Button nkb_1;
    private Button nkb_2;
    private Button nkb_3;
    private Button nkb_4;
    private Button nkb_5;
    private Button nkb_6;
    private Button nkb_7;
    private Button nkb_8;
    private Button nkb_9;
    private ImageButton nkb_del;
    
    
    /**
     * Maps a pressed key to its digit by comparing object identity with the nkb_* fields, so
     * initKeyBoard must run first. Any other Button is ignored, and the only ImageButton
     * registered is nkb_del, which is handled as a delete.
     */
    View.OnClickListener kbListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View btn) {
            if(btn instanceof Button) {
                int digit = 0;
                if( btn == nkb_0 ) {
                    digit = 0;
                }else if( btn == nkb_1 ) {
                    digit = 1;
                }else if( btn == nkb_2 ) {
                    digit = 2;
                }else if( btn == nkb_3 ) {
                    digit = 3;
                }else if( btn == nkb_4 ) {
                    digit = 4;
                }else if( btn == nkb_5 ) {
                    digit = 5;
                }else if( btn == nkb_6 ) {
                    digit = 6;
                }else if( btn == nkb_7 ) {
                    digit = 7;
                }else if( btn == nkb_8 ) {
                    digit = 8;
                }else if( btn == nkb_9 ) {
                    digit = 9;
                }else {
                    return;
                }
                editText_setpwd( digit );
                
            }else if(btn instanceof ImageButton) {// del
                editText_delpwd();
            }
            
        }
    };
    
    private TextWatcher textListener = new TextWatcher() {
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            
        }
        
        @Override
        public void afterTextChanged(Editable s) {
            // Moves focus on as soon as the focused field holds one character.
            // verifySettingLockPwd clears every field with empty text, and because the length is
            // then 0 that does not trigger this handler again. Focus on the fourth field is
            // dropped before verifying.
            if( s.toString().length() == 1 ) {
                if( editview_passwd_s_1.isFocused() ) {//1 => 2
                    editview_passwd_s_2.requestFocus();
                }else if( editview_passwd_s_2.isFocused() ) {
                    editview_passwd_s_3.requestFocus();
                }else if( editview_passwd_s_3.isFocused() ) {
                    editview_passwd_s_4.requestFocus();
                }else if( editview_passwd_s_4.isFocused() ) {
                    editview_passwd_s_4.clearFocus();
                    verifySettingLockPwd();
                }
            }
        }
    };
    
    /**
     * 点击事件
     */
    private View.OnClickListener btnListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // Option codes: 1 clears the password and 2 opens password entry, both with the lock
            // window's back view shown; 0 just locks, with that view hidden.
            switch (v.getId()) {
            case R.id.back_btn:
                ActivityManager.removeSelf();
                break;
            case R.id.clear_lockpwd:
                option = 1;
                showLockWinBackFlag = true;
                lockScreen();
                break;
            case R.id.mod_lockpwd:
                option = 2;
                showLockWinBackFlag = true;
                lockScreen();
                break;
            case R.id.locking_lockpwd:
                option = 0;
                showLockWinBackFlag = false;
                lockScreen();
                break;
            default:
                break;
            }
            
        }
    };
    
    /**
     * Read by unlockScreen after a successful unlock; reset to 0 in onResume and
     * beforeUnlockScreen.
     */
    int option = 0;

    
    private boolean showLockWinBackFlag = false;

    /**
     * The keypad and watchers must be attached before initLockView, which puts focus on the first
     * field when no valid password exists. tmpLockPwd is reset so that any half-finished
     * confirmation is discarded.
     */
    private void showSetLockScreenNotify() {
        initKeyBoard();
        
        tmpLockPwd = null;
        editview_passwd_s_1 = (EditText)findViewById(R.id.passwd_s1);
        editview_passwd_s_2 = (EditText)findViewById(R.id.passwd_s2);
        editview_passwd_s_3 = (EditText)findViewById(R.id.passwd_s3);
        editview_passwd_s_4 = (EditText)findViewById(R.id.passwd_s4);
        lockErrMsgView = (TextView)findViewById(R.id.unlock_err_msg);
        
        editview_passwd_s_1.addTextChangedListener(textListener);
        editview_passwd_s_2.addTextChangedListener(textListener);
        editview_passwd_s_3.addTextChangedListener(textListener);
        editview_passwd_s_4.addTextChangedListener(textListener);
        
        findViewById(R.id.cancel_lockpwd).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                ActivityManager.removeSelf();
            }
        });
        
        initLockView();
    } 
    
    
    
    private void initKeyBoard(){
        nkb_0 = (Button) findViewById(R.id.nkb_0);
        nkb_1 = (Button) findViewById(R.id.nkb_1);
        nkb_2 = (Button) findViewById(R.id.nkb_2);
        nkb_3 = (Button) findViewById(R.id.nkb_3);
        nkb_4 = (Button) findViewById(R.id.nkb_4);
        nkb_5 = (Button) findViewById(R.id.nkb_5);
        nkb_6 = (Button) findViewById(R.id.nkb_6);
        nkb_7 = (Button) findViewById(R.id.nkb_7);
        nkb_8 = (Button) findViewById(R.id.nkb_8);
        nkb_9 = (Button) findViewById(R.id.nkb_9);
        nkb_del = (ImageButton) findViewById(R.id.nkb_del);
        
        nkb_0.setOnClickListener(kbListener);
        nkb_1.setOnClickListener(kbListener);
        nkb_2.setOnClickListener(kbListener);
        nkb_3.setOnClickListener(kbListener);
        nkb_4.setOnClickListener(kbListener);
        nkb_5.setOnClickListener(kbListener);
        nkb_6.setOnClickListener(kbListener);
        nkb_7.setOnClickListener(kbListener);
        nkb_8.setOnClickListener(kbListener);
        nkb_9.setOnClickListener(kbListener);
        nkb_del.setOnClickListener(kbListener);
        
    }
    

    private void initLockView(){
        editview_passwd_s_1.setInputType(InputType.TYPE_NULL);
        editview_passwd_s_2.setInputType(InputType.TYPE_NULL);
        editview_passwd_s_3.setInputType(InputType.TYPE_NULL);
        editview_passwd_s_4.setInputType(InputType.TYPE_NULL);

        
        // A missing, empty or non-numeric value leaves i_lckpwd at -1. A stored "0042" parses to
        // 42 and counts as a set password, and "0000" gives 0, which also passes the range check.
        String lckpwd = this.getSession("lockpwd");
        int i_lckpwd = -1;
        if(isEmpty( lckpwd )){
            
        }else{
            try{
                i_lckpwd = Integer.parseInt(lckpwd);
            }catch(NumberFormatException e){
                e.printStackTrace();
            }
            
        }
        // With no usable password stored, the entry panel is shown and focus goes to the first
        // field so that keypad input lands there. The soft input request is made even though the
        // fields use TYPE_NULL.
        if(i_lckpwd < 0 || i_lckpwd >= 10000){
            hideView(lockview_t);
            showView(lockview_b);
            editview_passwd_s_2.clearFocus();
            editview_passwd_s_3.clearFocus();
            editview_passwd_s_4.clearFocus();
            editview_passwd_s_1.requestFocus();
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.showSoftInput(editview_passwd_s_1, 0); 

        }else{
            showView(lockview_t);
            hideView(lockview_b);
            
            editview_passwd_s_1.clearFocus();
            editview_passwd_s_2.clearFocus();
            editview_passwd_s_3.clearFocus();
            editview_passwd_s_4.clearFocus();
        }
    }
    
    /**
     * The focused field is the next empty slot, so delete clears the digit before it and moves
     * focus back. For example, with focus on field 3 it clears fields 2 and 3 and focuses field 2.
     * On field 1 it only clears field 1, and with no field focused it does nothing.
     */
    protected void editText_delpwd() {
        if( editview_passwd_s_1.isFocused() ) {
            editview_passwd_s_1.setText( "" );
            editview_passwd_s_1.requestFocus();
        }else if( editview_passwd_s_2.isFocused() ) {
            editview_passwd_s_1.setText( "" );
            editview_passwd_s_2.setText( "" );
            editview_passwd_s_1.requestFocus();
        }else if( editview_passwd_s_3.isFocused() ) {
            editview_passwd_s_2.setText( "" );
            editview_passwd_s_3.setText( "" );
            editview_passwd_s_2.requestFocus();
        }else if( editview_passwd_s_4.isFocused() ) {
            editview_passwd_s_3.setText( "" );
            editview_passwd_s_4.setText( "" );
            editview_passwd_s_3.requestFocus();
        }
    }

    /**
     * setText fires textListener synchronously, so focus has usually moved already. The
     * requestFocus here targets the same field. On the fourth field, the watcher alone starts
     * verification.
     */
    protected void editText_setpwd(int digit) {
        if( editview_passwd_s_1.isFocused() ) {
            editview_passwd_s_1.setText( "" + digit );
            editview_passwd_s_2.requestFocus();
        }else if( editview_passwd_s_2.isFocused() ) {
            editview_passwd_s_2.setText( "" + digit );
            editview_passwd_s_3.requestFocus();
        }else if( editview_passwd_s_3.isFocused() ) {
            editview_passwd_s_3.setText( "" + digit );
            editview_passwd_s_4.requestFocus();
        }else if( editview_passwd_s_4.isFocused() ) {
            editview_passwd_s_4.setText( "" + digit );
        }
    }
    
    
    @Override
    protected void beforeUnlockScreen(){
        option = 0;
        showLockWinBackFlag = false;
    }
    
    /**
     * 界面解锁后，根据option清除密码并关闭界面，或显示修改密码界面
     */
    @Override
    protected void unlockScreen() {
        // The super call runs first, then option is read. If beforeUnlockScreen was called, option
        // is already 0 and nothing more happens here.
        super.unlockScreen();
        
        switch(option){
        case 1:{
            // Clearing sets an empty string, which initLockView later reads as "no password"
            // through isEmpty.
            this.setSession("lockpwd", "");
            ActivityManager.removeSelf();
            break;
        }
        case 2:{
            // The modify path goes straight to the entry panel without checking the old value
            // here, because the user has just passed the unlock screen.
            hideView(lockview_t);
            showView(lockview_b);
            editview_passwd_s_1.requestFocus();
            break;
        }
        default:
            break;
        }
    }
    
    private void verifySettingLockPwd(){
        TextView pwdMsg = (TextView)findViewById(R.id.setting_lockpwd);
        
        // First full entry: the four fields are joined into one string, for example
        // "1","9","0","7" gives "1907", and the title switches to the repeat prompt.
        if( tmpLockPwd == null ) {//安装密码时第一次访问
            tmpLockPwd = editview_passwd_s_1.getText().toString() + editview_passwd_s_2.getText().toString() + editview_passwd_s_3.getText().toString() + editview_passwd_s_4.getText().toString();
            
            ((TextView)findViewById(R.id.s_lock_title)).setText( R.string.s_r_lock_title );
            hideView(pwdMsg);
        }else {
            // Second entry: the code is saved only if the digits are identical. A mismatch shows
            // the error text. Either way tmpLockPwd returns to null, so the user starts again from
            // the first entry.
            if( tmpLockPwd.length() == 4 ) {//安装密码时第二次访问
                String _tmpLockPwd = editview_passwd_s_1.getText().toString() + editview_passwd_s_2.getText().toString() + editview_passwd_s_3.getText().toString() + editview_passwd_s_4.getText().toString();
                if(_tmpLockPwd.equals( tmpLockPwd )){
                    this.setSession("lockpwd", tmpLockPwd);
                    InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);  
                    imm.hideSoftInputFromWindow(editview_passwd_s_4.getWindowToken(),0);
                    // Re-running initLockView after saving switches the screen to the lockview_t
                    // panel, because the new code parses to 0..9999.
                    initLockView();
                }else{
                    showView(pwdMsg);
                    pwdMsg.setText(R.string.s_lock_err_msg);
                }
                
                ((TextView)findViewById(R.id.s_lock_title)).setText( R.string.s_lock_title );
                tmpLockPwd = null;
            }else { //不可能出现，bug时将密码重至
                // If the first entry was not four characters long, the confirmation is abandoned
                // and the stored password is set to empty.
                tmpLockPwd = null;
                ((TextView)findViewById(R.id.s_lock_title)).setText( R.string.s_lock_title );
                this.setSession("lockpwd", "");
            }
            
        }
        // All four fields are cleared after every verification so the next entry starts empty. The
        // watcher ignores these zero-length changes.
        editview_passwd_s_1.setText( "" );
        editview_passwd_s_2.setText( "" );
        editview_passwd_s_3.setText( "" );
        editview_passwd_s_4.setText( "" );
    }
    
    
    
    
    @Override
    protected void confirmJAlert(){
        
    }
    


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        context = this;
        // 向ActivityManager添加Activity
        ActivityManager.add(this);
        
        // 设置layout view
        setContentView(R.layout.lock_passwd_s);
        
        // lockview_t and lockview_b must be assigned before showSetLockScreenNotify, because
        // initLockView shows and hides them.
        back_btn = (Button)findViewById(R.id.back_btn);
        
        lockview_t = findViewById(R.id.lockview_t);
        lockview_b = findViewById(R.id.lockview_b);
                
        clear_lockpwd = (Button)findViewById(R.id.clear_lockpwd);
        mod_lockpwd = (Button)findViewById(R.id.mod_lockpwd);
        
        locking_lockpwd = (Button)findViewById(R.id.locking_lockpwd);
        
        back_btn.setOnClickListener(btnListener);
        clear_lockpwd.setOnClickListener(btnListener);
        mod_lockpwd.setOnClickListener(btnListener);
        
        locking_lockpwd.setOnClickListener(btnListener);
        
        
        showSetLockScreenNotify();
    }



    @Override
    protected void onResume() {
        // Resetting before super.onResume means a clear or modify choice left over from an earlier
        // visit cannot be acted on by a later unlock.
        showLockWinBackFlag = false;
        option = 0;
        
        super.onResume();
    }

    @Override
    protected void lockScreen(){
        super.lockScreen();
        // lockpwd_back is looked up inside the inherited lockView after super.lockScreen. Any
        // exception from the lookup or from toggling its visibility is ignored.
        try{
            if(showLockWinBackFlag){
                showView(lockView.findViewById(R.id.lockpwd_back));
            }else{
                hideView(lockView.findViewById(R.id.lockpwd_back));
            }
            
        }catch(Exception e){
            
        }
    }

    @Override
    protected void handlerDoSomething(Message msg) {
    }
    
    @Override   
    public boolean dispatchKeyEvent(KeyEvent event) {   
        // Only the first key-down of Back is handled here, so a held key does not repeat
        // removeSelf and finish. The event is still passed to the superclass afterward.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0){
            ActivityManager.removeSelf();
            finish();
        }
        return super.dispatchKeyEvent(event);
    }
}
