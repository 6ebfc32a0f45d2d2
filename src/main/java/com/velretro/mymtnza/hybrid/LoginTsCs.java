package com.velretro.mymtnza.hybrid;

import fi.melvono.mtntablet.screen.TandC;

/**
 * The terms screen the login pages open: the app's terms screen (TandC) under this name.
 */
public class LoginTsCs extends TandC {
}
