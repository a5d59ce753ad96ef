package com.codegym.plugin;

import com.codegym.plugin.client.AbstractRestApiClient;
import com.codegym.plugin.client.HttpsURLConnectionClient;
import com.codegym.plugin.client.RestApiClient;
import com.codegym.plugin.client.RestApiClientFactory;
import com.intellij.openapi.project.Project;

import java.io.File;

import launcher.ProjectImpl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Signs in with the key of a project's CodeGymPlugin.properties, through both clients. */
class SignInTest {

    @BeforeEach
    void setUp() throws Exception {
        TestSupport.sharedProject();
        TestSupport.reset();
        // As when the IDE starts: no key in memory, so the project's key is sent.
        RestApiClientFactory.CLIENT.setSecretKey(null);
    }

    /**
     * The IDE uses one client a session. The URL-connection client leaves its cookie, without a
     * domain, in the store that both share, where the Apache client cannot read it.
     */
    @AfterEach
    void tearDown() {
        RestApiClient.cookieStore.clear();
    }

    /**
     * Built directly, not opened through ProjectManager, so no sign-in runs before the client's
     * own.
     */
    private static Project project(String secretKey) throws Exception {
        File folder = TestSupport.newProjectFolder("CodeGymTasks", "codegym.user.secretkey", secretKey);
        return new ProjectImpl(folder);
    }

    private static void signIn(AbstractRestApiClient client, String wrongKeyMessage) throws Exception {
        // The key of user 2 in the portal data.
        Project project = project("secret-key-two");
        assertTrue(client.login(project));
        assertEquals(2, project.getComponent(CodeGymTasksProjectComponent.class).getUserInfo().id);
        // A successful sign-in keeps the key in the shared client.
        assertEquals("secret-key-two", RestApiClientFactory.CLIENT.getSecretKey());

        assertFalse(client.login(project("not-a-key")));
        // A failed sign-in clears the stored key, so the next sign-in sends the project's key
        // again.
        assertNull(RestApiClientFactory.CLIENT.getSecretKey());
        // Each client words this failure differently.
        assertEquals(wrongKeyMessage, TestSupport.messages.get(0));
    }

    @Test
    void theApacheClientSignsIn() throws Exception {
        // The factory's client is the Apache one, so it is tested directly.
        assertTrue(RestApiClientFactory.CLIENT instanceof com.codegym.plugin.client.ApacheHttpClient);
        signIn(RestApiClientFactory.CLIENT, "Error while signing in using a secret key. Check CodeGymPlugin.properties.");
    }

    @Test
    void theUrlConnectionClientSignsIn() throws Exception {
        HttpsURLConnectionClient client = new HttpsURLConnectionClient();
        // The connection is checked first, so a failure below points at the sign-in itself.
        assertTrue(client.testConnection());
        signIn(client, "Sign-in error. Be sure the secret key is correct.");
    }
}
