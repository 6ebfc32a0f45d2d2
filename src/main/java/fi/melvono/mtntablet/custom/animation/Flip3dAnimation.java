/*
 * Each frame turns the interpolated time into an angle between the two given degrees and applies
 * it as a Y-axis rotation of the view about the given centre point. The Camera that
 * applyTransformation uses is created in initialize.
 */
package fi.melvono.mtntablet.custom.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Rotates a view about the Y axis through its centre, from one angle to another (degrees).
 */
public class Flip3dAnimation extends Animation
{
	private final float from_degrees;
	private final float to_degrees;
	private final float center_x;
	private final float center_y;
	/**
	 * Null until initialize, which the animation framework calls before the first frame.
	 */
	private Camera camera;

	public Flip3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY)
	{
		from_degrees = fromDegrees;
		to_degrees = toDegrees;
		center_x = centerX;
		center_y = centerY;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight)
	{
		super.initialize(width, height, parentWidth, parentHeight);
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		// Linear interpolation: from 0 to 90 at interpolatedTime 0.5 gives 45 degrees.
		float degrees = from_degrees + ((to_degrees - from_degrees) * interpolatedTime);
		Matrix matrix = t.getMatrix();

		// save and restore undo this frame's rotation, so each frame starts from none instead of
		// adding to the last one.
		camera.save();
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();

		// Moves the centre to the origin before the rotation and back after it; without these the
		// view would turn about its top-left corner.
		matrix.preTranslate(-center_x, -center_y);
		matrix.postTranslate(center_x, center_y);
	}
}
