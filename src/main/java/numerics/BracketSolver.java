package numerics;

import sheet.core.ValueHolder;

/**
 *
 * Root solver that applies Newton's method with a numerically computed
 * derivative.  The function whose root is to be found is defined by
 * evaluate() in derived classes.
 */

public abstract class BracketSolver extends RootSolverBase
{
private ValueHolder val_holder = new ValueHolder();
/**
 * Constructor
 */

public BracketSolver()
{
}

/**
 * Calculates a very small step for calculating a derivative based
 * upon a bracket findind operation
 * @param x_val value of x at which the derivative is to be computed
 */

@Override
protected double compute_step(double x_val)
{
    final double central_region = 1e-4;
    final double step_divisor = 1.0e+6;

    double step;

    // Near zero a step relative to |x| would vanish, so the step is taken from the bracket width,
    // or from the search range if no bracket exists yet.
    if (Math.abs(x_val) < central_region)
        {
        if (has_pos_bound && has_neg_bound)
            step = Math.abs(pos_bound_x - neg_bound_x) / step_divisor;
        else
            step = (upper_bound - lower_bound) / step_divisor;
        }
    else
        step = Math.abs(x_val) / step_divisor;

    return step;
}

/**
 * Seeks to lock-in to a root by a numerical approach, and the newton method in
 * particular
 * @param initial_guess value of initial estimate of where the root is
 */

protected final boolean solve(double initial_guess)
{
    // Scaling the Newton step slightly past the plain update nudges the probe over the root rather
    // than creeping up to it.
    final double newton_factor = 1.000001;
    final int max_tries = 150;

    double r = initial_guess;
    double f, t;
    double guess = r;

    boolean slope_test_up = false;
    boolean slope_test_down = false;
    int itry = 0;

    // conv_ratio is a relative change, so half the tolerance is compared against a ratio to the
    // sum of magnitudes.
    double conv_test = tolerance/2;

    while(itry < max_tries)
        {
        if (r < lower_bound || r > upper_bound)
            return false;
        else if (!evaluate(r, val_holder))
            return false;
        else
            f = val_holder.m_value;

        // Records the sign of f at r; returns true only when f is exactly zero, with root already
        // set.
        if (updateBracket(r, f))
            return true; // utility function

        if (!computeDerivative(r, val_holder))
            return false; // utility function
        else
            t = val_holder.m_value;

        // A flat slope would divide by zero in the Newton update.
        if (t==0.0)
            return false;

        guess = r;
        r = guess - (newton_factor*f/t);

        if (r==guess)
            {
            this.root = r;
            return true;
            }

        // Relative change between successive estimates; 0/0 cannot occur here since r differs from
        // guess.
        double conv_ratio = Math.abs(r - guess) / (Math.abs(guess) + Math.abs(r));
        if (conv_ratio < conv_test)
            {
            this.root = r;
            return true;
            }

        // Out of range: jump to the near bound first, then to the far one
        if (r < lower_bound)
            {
            // The first overshoot below the range retries at lower_bound; a second one tries
            // upper_bound instead.
            r = (slope_test_up) ? upper_bound : lower_bound;
            slope_test_up = true;
            }
        else if (r > upper_bound)
            {
            // Mirror of the case above for overshoots past upper_bound.
            r = (slope_test_down) ? lower_bound : upper_bound;
            slope_test_down = true;
            }

        itry++;
        }

    return false;
}
}
