namespace java de.dfki.tecs.rpc.test

service Echo {
  string echo(1: string text)
}
