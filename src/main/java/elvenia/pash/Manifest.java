/*
 * Exposes this app's own C2D_MESSAGE permission name as a string constant.
 */
package elvenia.pash;

public final class Manifest {
	 
	public static final class permission {
		
		
		public static final String C2D_MESSAGE = "elvenia.pash.permission.C2D_MESSAGE";
	}
}
