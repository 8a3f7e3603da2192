# Stand-in (stubs/): tables for contacts, deals and push subscriptions.
class CreateAppStandInTables < ActiveRecord::Migration[6.1]
  def change
    create_table :contacts do |t|
      t.string :first_name, :middle_name, :last_name, :company, :job_title, :website
      t.boolean :is_company, default: false, null: false
      t.text :phones, :emails
      t.datetime :created_on
      t.datetime :updated_on
    end
    create_table :deals do |t|
      t.string :name, null: false
      t.decimal :price, precision: 15, scale: 2
      t.string :currency, :status_name
      t.datetime :created_on
      t.datetime :updated_on
    end
    create_table :push_subscriptions do |t|
      t.integer :user_id, null: false
      t.string :token, null: false
      t.string :platform
      t.datetime :created_on
      t.datetime :updated_on
    end
    add_index :push_subscriptions, :token, unique: true
  end
end
