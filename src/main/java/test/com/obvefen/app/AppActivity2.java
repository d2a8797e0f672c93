/*
 * Reuses AppActivity unchanged as a second, separately declared activity class.
 */
package test.com.obvefen.app;

public class AppActivity2 extends AppActivity { }
