package calviVel;

import java.util.Comparator;

/**
 * Peer's UpLink Comparator class. It is used for sorting the peer depending on 
 * their UpLink speed. If the two peers having the same UpLink byte IN/OUT at 
 * the same time, then these peers will be compacted in the same way.
 */
public class ULRateComparator implements Comparator 
{
	/**
	 * Compares two Peer objects based on their UpLink byte IN/OUT.
	 * @param obj1 first peer object to be compared
	 * @param obj2 second peer object to be compared
	 * @return 1 if the UpLink of obj1 is less than that of obj2, 0 if equal,
	 *		   -1 if more than that of obj2.  
	 */
	public int compare (Object obj1, Object obj2)
	{
		// Anything that is not a Peer compares as equal to everything, so mixed lists keep those
		// items unordered.
		if ((obj1 instanceof Peer) && (obj2 instanceof Peer))
		{
   			// Reversed result puts the higher upload rate first. For example, 50 versus 20 returns
   			// -1.
   			if (((Peer) obj1).getULRate(false) > ((Peer) obj2).getULRate(false)) 
			{
				return -1;
			}
			else if (((Peer) obj1).getULRate(false) < ((Peer) obj2).getULRate(false)) 
			{
				return 1;
			}
		}
		return 0;
	}
}
