var fruit = java.util.Arrays.asList('apple', 'pear', 'plum');
