/**
 * 8-bit fixed-point helpers: 256 is 1. Angles are degrees in fixed point (90 degrees is 90 << 8),
 * growing clockwise on the screen, as y grows downwards.
 */
public final class FixedMath
{
	// sin of 0 to 90 degrees
	private static final short[] SINE =
	{
		0, 4, 9, 13, 18, 22, 27, 31, 36, 40, 44, 49, 53, 58, 62, 66, 71, 75, 79, 83, 88, 92, 96, 100, 104, 108,
		112, 116, 120, 124, 128, 132, 136, 139, 143, 147, 150, 154, 158, 161, 165, 168, 171, 175, 178, 181, 184,
		187, 190, 193, 196, 199, 202, 204, 207, 210, 212, 215, 217, 219, 222, 224, 226, 228, 230, 232, 234, 236,
		237, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 254, 255, 255, 255, 256, 256,
		256, 256,
	};

	public static int toInt(int fixed)
	{
		return fixed >> 8;
	}

	public static int mul(int a, int b)
	{
		return (int) (((long) a * b) >> 8);
	}

	public static int div(int a, int b)
	{
		return (int) (((long) a << 8) / b);
	}

	public static int sqrt(int fixed)
	{
		if (fixed <= 0)
			return 0;
		long n = (long) fixed << 8;
		long root = n;
		long next = (root + 1) >> 1;
		while (next < root)
		{
			root = next;
			next = (root + n / root) >> 1;
		}
		return (int) root;
	}

	// the angle brought into 0 to 360 degrees
	public static int wrap(int angle)
	{
		angle %= 360 << 8;
		return angle < 0 ? angle + (360 << 8) : angle;
	}

	public static int sin(int angle)
	{
		int degrees = toInt(wrap(angle));
		if (degrees < 90)
			return SINE[degrees];
		if (degrees < 180)
			return SINE[180 - degrees];
		if (degrees < 270)
			return -SINE[degrees - 180];
		return -SINE[360 - degrees];
	}

	public static int cos(int angle)
	{
		return sin(angle + (90 << 8));
	}

	// the angle of the direction dx, dy, 0 to 360 degrees
	public static int atan2(int dy, int dx)
	{
		long y = Math.abs((long) dy);
		long x = Math.abs((long) dx);
		// the first angle of 0 to 90 whose slope is at least y / x
		int low = 0;
		int high = 90;
		while (low < high)
		{
			int mid = (low + high) >> 1;
			if (SINE[mid] * x >= SINE[90 - mid] * y)
				high = mid;
			else
				low = mid + 1;
		}
		int degrees = dx >= 0 ? (dy >= 0 ? low : 360 - low) : (dy >= 0 ? 180 - low : 180 + low);
		return wrap(degrees << 8);
	}
}
