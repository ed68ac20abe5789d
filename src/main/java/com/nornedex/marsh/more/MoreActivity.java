/*
 * An empty activity that takes all its behavior from AppActivity.
 */
package com.nornedex.marsh.more;

import com.nornedex.marsh.AppActivity;

public class MoreActivity extends AppActivity {

}
