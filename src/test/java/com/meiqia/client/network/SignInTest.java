/*
 * Calls the sign-in API the way the login screen does, against a BackendServer that each test
 * starts. A correct password yields a token that then authorizes the agent info call. A wrong
 * password yields an HTTP error whose JSON body the test inspects. setUp points MeiqiaEngine at
 * the server through the backend.url property and clears any authorization before it builds the
 * API. tearDown clears both again and closes the server, so no test inherits another's token or
 * host.
 */
package com.meiqia.client.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meiqia.client.model.LoginBean;
import com.meiqia.client.network.parser.MAgentParser;
import com.meiqia.client.stroage.model.MAgent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import retrofit2.adapter.rxjava.HttpException;
import rx.Observable;
import rx.functions.Action1;

/**
 * Sign-in as LoginActivity.login() makes it: sign_in, then agent/info with the token it handed out,
 * through MeiqiaEngine's API and the host setting, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private BackendServer mServer;
    private MeiqiaApi mApi;

    @Before
    public void setUp() throws Exception {
        mServer = BackendServer.start(0);
        // The property is set before the MeiqiaEngine below is constructed, so the API it builds
        // targets this server.
        System.setProperty("backend.url", mServer.url());
        // Clears any token left by an earlier test, so sign_in goes out unauthenticated.
        MeiqiaEngine.initAuthorization(null, null);
        mApi = new MeiqiaEngine().getMeiqiaApi();
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("backend.url");
        MeiqiaEngine.initAuthorization(null, null);
        mServer.close();
    }

    private Observable<LoginBean> signIn(String email, String password) {
        ApiParams params = new ApiParams();
        params.with("email", email).with("password", password);
        params.with("platform", "app");
        // no captcha shown yet: LoginActivity passes a null token and the empty code field
        return mApi.sign_in(null, "", params);
    }

    @Test
    public void rightPasswordSignsInAndAgentInfoAnswersThatAgent() throws Exception {
        // toBlocking().single() waits for the one LoginBean and throws if the call errors or emits
        // other than exactly one item.
        LoginBean login = signIn("li@corp.test", "agent123").toBlocking().single();
        // The token from the response authorizes agentInfo. The second value is built as prefix +
        // "android" + current millis.
        MeiqiaEngine.initAuthorization(login.token, login.browser_id_prefix + "android" + System.currentTimeMillis());

        MAgent agent = new MAgentParser().doParse(mApi.agentInfo().toBlocking().single());
        // In the server's data the signed-in agent has id 2, and the agent_id from sign-in must
        // name that same agent.
        assertEquals(2, agent.getId());
        assertEquals(login.agent_id, agent.getId());
        assertEquals("li@corp.test", agent.getEmail());
        assertEquals("self", agent.getPrivilege_range());
    }

    @Test
    public void wrongPasswordAnswersTheMessageTheLoginScreenShows() throws Exception {
        // A one-element array lets the anonymous error callback hand the throwable back, because
        // locals captured by inner classes must be effectively final.
        final Throwable[] error = new Throwable[1];
        // The assertions read error[0] as soon as subscribe returns, so this relies on the call
        // finishing on the calling thread.
        signIn("li@corp.test", "wrong-password").subscribe(new Action1<LoginBean>() {
            @Override
            public void call(LoginBean loginBean) {
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                error[0] = throwable;
            }
        });

        assertTrue(error[0] instanceof HttpException);
        // The body of the 4xx response is the JSON the login screen reads its message from.
        JSONObject errorJO = new JSONObject(((HttpException) error[0]).response().errorBody().string());
        assertEquals("邮箱或密码错误", errorJO.optString("message"));
        // A first wrong password must set neither code 1 nor a true captcha_needed.
        assertFalse(errorJO.optInt("code") == 1);
        assertFalse(errorJO.optBoolean("captcha_needed"));
    }
}
