namespace java de.dfki.tecs.misc

service Echo {
  string echo(1: string text)
}
