package util.function;

/** Interface for a function of two arguments.
  * @param Argument1 Type of the first argument.
  * @param Argument2 Type of the second argument.
  * @param Value Return value of the function. */
public interface BinaryFunction<Argument1, Argument2, Value> {
	/**
	 * Single abstract method, so implementations can be written as lambdas.
	 */
	public Value apply(Argument1 argument1, Argument2 argument2);
}
