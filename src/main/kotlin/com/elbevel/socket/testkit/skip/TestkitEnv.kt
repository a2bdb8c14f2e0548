package com.elbevel.socket.testkit.skip

/**
 * The value of the test-kit environment variable [name].
 * @return the variable's value, or `null` when it is unset
 */
public fun testkitEnv(name: String): String? = System.getenv(name)
