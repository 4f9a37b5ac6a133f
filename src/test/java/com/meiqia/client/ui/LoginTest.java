package com.meiqia.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meiqia.client.BackendTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends BackendTestBase {

    @Test
    public void signInFromTheLauncherOpensTheMainScreen() throws Exception {
        MainActivity main = signIn("li@corp.example", "agent123");
        waitFor(() -> mServer.isConnected(2));
        assertTrue(main.findViewById(com.meiqia.client.R.id.fragment_container) != null);
    }
}
