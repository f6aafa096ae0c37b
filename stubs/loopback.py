# Stand-in for a serial device, not a real one: a pseudo terminal whose TX is wired to its RX.
# Prints the terminal's path on its first line, then sends back all that is written to it.
import os
import tty

master, slave = os.openpty()
tty.setraw(slave)
print(os.ttyname(slave), flush=True)
while True:
	os.write(master, os.read(master, 1024))
