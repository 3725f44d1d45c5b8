package numerics;

import sheet.core.ValueHolder;

/**
 *
 * Base class for finding a root of a function.  The function is defined by
 * evaluate() in derived classes.
 */

abstract public class RootSolverBase
{

protected double lower_bound;
protected double upper_bound;
protected double tolerance;
protected boolean has_pos_bound;
protected double pos_bound_x;
protected double pos_bound_value;
protected boolean has_neg_bound;
protected double neg_bound_x;
protected double neg_bound_value;
protected double root;

private ValueHolder val_holder = new ValueHolder();
/**
 * Constructor
 */

public RootSolverBase()
{
}

/**
 * Updates the bracketed region for a function calculation cycle as part of an
 * attempt to find a root.
 * @param probe_value value of x at which the bracket is to be updated.
 * @param function_value value of the function at which the bracket is to be updated.
 * @return boolean indicating whether or not we have found the root.
 */

protected boolean updateBracket(double probe_value, double function_value)
{
    // The bracket keeps one point with positive and one with negative function value; a root lies
    // between them.
    if (function_value > 0.0)
        {
        if (has_pos_bound)
            {
            if (has_neg_bound)
                {
                double region = Math.abs(pos_bound_x - neg_bound_x);
                // With both sides known, the probe replaces the positive point only if it is
                // closer to the negative point than the current bracket width, so the bracket
                // shrinks.
                if (Math.abs(probe_value - neg_bound_x) < region)
                    {
                    pos_bound_x = probe_value;
                    pos_bound_value = function_value;
                    }
                }
            else if (function_value < pos_bound_value)
                {
                pos_bound_x = probe_value;
                pos_bound_value = function_value;
                }
            }
        else
            {
            pos_bound_x = probe_value;
            pos_bound_value = function_value;
            has_pos_bound = true;
            }

        return false;
        }

    else if (function_value < 0.0)
        {
        if (has_neg_bound)
            {
            if (has_pos_bound)
                {
                double region = Math.abs(pos_bound_x - neg_bound_x);
                if (Math.abs(probe_value - pos_bound_x) < region)
                    {
                    neg_bound_x = probe_value;
                    neg_bound_value = function_value;
                    }
                }
            else if (-function_value < -neg_bound_value)
                {
                neg_bound_x = probe_value;
                neg_bound_value = function_value;
                }
            }
        else
            {
            neg_bound_x = probe_value;
            neg_bound_value = function_value;
            has_neg_bound = true;
            }

        return false;
        }
    else
        {
        // An exact zero ends the search with this probe as the root.
        root = probe_value;
        return true;
        }
}

/**
 * Returns the small step used for calculating a derivative.  Not defined
 * here; subclasses override it.
 */

protected double compute_step(double x_val)
{
    // NaN makes computeDerivative fail unless a subclass overrides this.
    return Double.NaN;
}

/**
 * Computes the derivative of a particular piecewise region of an arbitrary function
 * for a given value of x.
 * @param x_val value of x at which the derivative is to be computed
 * @param result_holder reference to container in which to store the result and thus
 * transmit it to the caller
 * @return boolean operator indicating whether or not we have calculated a derivative.
 */

protected boolean computeDerivative(double x_val, ValueHolder result_holder)
{
    double step_size = compute_step(x_val);
    double x0 = x_val - step_size;
    // Steps that leave the range fall back to x_val, giving a one-sided difference at the bounds.
    if (x0 < lower_bound)
        x0 = x_val;

    double x1 = x_val + step_size;
    if (x1 > upper_bound)
        x1 = x_val;

    double delta_x = x1 - x0;

    // If both sides were clipped, or the step is zero or NaN, no difference can be formed.
    if (x0 == x1)
        return false;

    double y0, y1;

    if (!evaluate(x0, val_holder))
        return false;
    else
        y0 = val_holder.m_value;

    if (!evaluate(x1, val_holder))
        return false;
    else
        y1 = val_holder.m_value;

    double slope = (y1 - y0) / delta_x;
        result_holder.m_value = slope;

    // A NaN slope still counts as success here; only infinities are rejected.
    if (Double.isInfinite(slope))
        return false;
    else
        return true;
}

/**
 * Target function to be evaluated.  This function should be redefined in
 * subclasses to provide for custom actions in relationship to a particular
 * target function.
 * @param x_val value of x at which the function is to be evaluated.
 * @param return_value service container for location to store the function
 * result.
 */

protected abstract boolean evaluate(double x_val, ValueHolder return_value);
/**
 * Resets the bracket flags, the search bounds and the tolerance to their
 * defaults.
 */

protected void reset()
{
    has_neg_bound = false;
    has_pos_bound = false;
    // reset does not clear root or the bracket coordinates; the flags alone mark them unset.
    lower_bound = -1e10;
    upper_bound = 1e10;
    tolerance = 1e-10;
}
}
