package com.elbevel.socket.testkit.skip

/**
 * The value of the test-kit setting [name]: the environment variable of that name, else the JVM
 * system property of the same name (`mvn -DQUIC_TEST_TIME_SCALE=3 test`). A blank value counts as
 * unset.
 * @return the setting's value, or `null` when it is unset
 */
public fun testkitEnv(name: String): String? =
    System.getenv(name)?.takeIf { it.isNotBlank() }
        ?: System.getProperty(name)?.takeIf { it.isNotBlank() }
