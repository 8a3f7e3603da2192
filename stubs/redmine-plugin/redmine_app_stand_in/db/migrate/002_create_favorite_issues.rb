# Stand-in (stubs/): the issues each user keeps as favourites.
class CreateFavoriteIssues < ActiveRecord::Migration[6.1]
  def change
    create_table :favorite_issues do |t|
      t.integer :user_id, null: false
      t.integer :issue_id, null: false
    end
    add_index :favorite_issues, [:user_id, :issue_id], unique: true
  end
end
