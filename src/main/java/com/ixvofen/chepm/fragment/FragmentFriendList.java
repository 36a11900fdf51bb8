/*
 * Empty support-library fragment that adds no view or behaviour.
 */
package com.ixvofen.chepm.fragment;

import android.support.v4.app.Fragment;

public class FragmentFriendList extends Fragment{

}
