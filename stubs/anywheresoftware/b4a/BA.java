// Stand-in for B4J's BA, the host program's class, which no registry serves. B4J brings the real one,
// so it is compiled with the library and left out of its jar. It raises an event by calling, on the
// calling thread, the public method of the program's object whose name is the event's, ignoring case.
package anywheresoftware.b4a;

import java.lang.reflect.Method;

public class BA
{
	private final Object subs;

	public BA(Object subs)
	{
		this.subs = subs;
	}

	public void raiseEventFromDifferentThread(Object sender, Object container, int taskId, String event,
			boolean throwErrorIfMissingSub, Object[] params)
	{
		for (Method m : subs.getClass().getMethods())
		{
			if (m.getName().equalsIgnoreCase(event))
			{
				try
				{
					m.invoke(subs, params);
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
				return;
			}
		}
	}

	public @interface Author
	{
		String value();
	}

	public @interface ShortName
	{
		String value();
	}

	public @interface Version
	{
		float value();
	}
}
